/*
 * Reply envelope with status code, optional message and typed payload; code 0 counts as success,
 * and msgOrDefault swaps in a fallback when the message is null or empty.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiResponse<T>(
    val code: Int,
    val msg: String? = "",
    val data: T? = null
) {
    val isSuccess: Boolean get() = code == 0
    fun msgOrDefault(default: String): String = if (msg.isNullOrEmpty()) default else msg
}
