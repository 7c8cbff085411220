/*
 * Reply envelope holding a code, two optional message fields and a payload; code 0 means success.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BusinessResponse<T>(
    val code: Int,
    val errorMsg: String?,
    val message: String?,
    val data: T?
) {
    val isSuccess: Boolean get() = code == 0
}
