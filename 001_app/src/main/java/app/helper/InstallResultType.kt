/*
 * Outcome kinds of an update check; each name becomes the reported status.
 */
package app.helper

enum class InstallResultType {
    SUCCESS, CANCEL, NO_NEW, ERROR
}
