/*
 * Payload-free reply with code and two optional messages; code 0 means success.
 */
package com.evmedex.finance.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmptyBusinessResponse(
    val code: Int,
    val errorMsg: String?,
    val message: String?
) {
    val isSuccess: Boolean get() = code == 0
}
