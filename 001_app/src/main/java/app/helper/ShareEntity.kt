package app.helper

/**
 * 分享数据
 */
data class ShareEntity(
    val category: ShareScene,
    val contentType: ShareContentType, // 分享类型
    val title: String, // 标题
    val desc: String, // 描述
    val msg: String, // 内容
    val urls: Array<String>, // 图片地址
    val thumbData: String = "", // 缩略图
    val miniProgramType: Int = 0, // 小程序类型
    val userName: String = "", // 小程序原始id
    val path: String = "", // 小程序页面路径
)
