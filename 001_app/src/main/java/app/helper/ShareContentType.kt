/*
 * Lists the kinds of content a share can carry.
 */
package app.helper

// 不同内容类型;
enum class ShareContentType {
	IMAGE,
	TEXT,
	VIDEO,
	WEB_PAGE,
	MINI_PROGRAM,
	FILE,
}
