/*
 * Always returns the singleton UpgradeEvent.Start, which AppUpgradeViewModel handles by starting
 * the download.
 */
package app.upgrade.dialog

/**
 * 开始事件提供器
 */
internal object StartEventProvider : () -> UpgradeEvent.Start {
    override fun invoke(): UpgradeEvent.Start = UpgradeEvent.Start
}
