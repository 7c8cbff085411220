/*
 * Version record returned by the server. codeInt parses code and gives 0 when it is null or not
 * numeric.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonClass

/**
 * 网络版本信息
 */
@JsonClass(generateAdapter = true)
data class NetAppInfo(
    val version: String?,
    val code: String?,
    val versionUrl: String?,
    val content: String?
) {
    val codeInt: Int get() = code?.toIntOrNull() ?: 0
}
