/*
 * A String function passing the received string, entity title, description, thumbData and
 * isTimeline to WeChatSender.shareWebpage; thumbData comes before isTimeline here.
 */
package app.helper

internal class ShareWebPageCallback(
    private val entity: ShareEntity,
    private val isTimeline: Boolean,
    private val callback: (Boolean) -> Unit,
) : (String) -> Unit {

    override fun invoke(message: String) {
        WeChatSender.shareWebpage(
            entity.title,
            entity.desc,
            message,
            entity.thumbData,
            isTimeline,
            callback
        )
    }

}
