package app.upgrade.dialog

/**
 * What the upgrade dialog shows: the release ([title], [content], the APK at [downloadUrl]), whether
 * it may be skipped, and how far its download has come ([downloaded] of [total] bytes).
 */
data class UpgradeState(
    val title: String,
    val downloadUrl: String,
    val content: String,
    val forceUpgrade: Boolean = false,
    val isDownloading: Boolean = false,
    val downloaded: Int = 0,
    val total: Int = 0
) {
    /** Only an upgrade that is not forced may be closed or its install refused. */
    val cancelable: Boolean get() = !forceUpgrade
}
