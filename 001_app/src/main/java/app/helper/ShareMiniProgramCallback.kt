/*
 * A function of one String: invoking it passes that string, the entity's mini program fields and
 * the callback to WeChatSender.shareMiniProgram.
 */
package app.helper

internal class ShareMiniProgramCallback(
    private val entity: ShareEntity, private val callback: (Boolean) -> Unit, ) : (String) -> Unit {

    override fun invoke(message: String) {
        WeChatSender.shareMiniProgram(
            entity.title,
            entity.desc,
            message,
            entity.userName,
            entity.path,
            entity.thumbData,
            entity.miniProgramType, callback
        )
    }
}
