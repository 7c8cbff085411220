/*
 * A String function that hands the received string, entity title, description, thumbnail and
 * isTimeline to WeChatSender.shareVideo, forwarding callback unchanged.
 */
package app.helper

internal class ShareVideoCallback(
    private val entity: ShareEntity,
    private val isTimeline: Boolean,
    private val callback: (Boolean) -> Unit,
) : (String) -> Unit {

    override fun invoke(message: String) {
        WeChatSender.shareVideo(
            entity.title,
            entity.desc,
            message, isTimeline,
            entity.thumbData,
            callback
        )
    }

}
