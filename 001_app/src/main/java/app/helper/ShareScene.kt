/*
 * Lists the destinations a share can be sent to.
 */
package app.helper

enum class ShareScene {
	WX_TIME_LINE,

	WX_SESSION,

	WX_WORK_SESSION,

	SYSTEM;
}
