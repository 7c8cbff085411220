package app.helper

internal class ShareCoroutine(
    private val callback: (Boolean) -> Unit,
    private val entity: ShareEntity) {

    suspend operator fun invoke() {
        val success = ShareHelper.share(entity.msg, entity.urls)
        // Called once, after share returns, in the caller's coroutine context.
        callback.invoke(success)
    }

}
