/*
 * Declares Retrofit suspend endpoints for comparing app versions, reporting location and device
 * tokens, and uploading files. The two reporting calls are marked RequiresAuth, send JSON, take a
 * prepared RequestBody, and return a payload-free EmptyBusinessResponse.
 */
package com.evmedex.finance.model.network

import app.common.network.interceptor.RequiresAuth
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface BusinessService {
    /**
     * When the caller gives no versionType, the query is sent with versionType=1.
     */
    @GET("product/appVersion/compare")
    suspend fun getNetAppInfo(
        @Query("versionType") type: Int = 1
    ): ApiResponse<NetAppInfo>

    // 上报用户位置信息
    @RequiresAuth
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("ops/userLocationCollection/saveBatch")
    suspend fun uploadLocation(@Body body: RequestBody): EmptyBusinessResponse

    // 上报用户设备ID
    @RequiresAuth
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("ops/userAttribute/device")
    suspend fun uploadUMDeviceToken(@Body body: RequestBody): EmptyBusinessResponse

    /**
     * The file name goes in the query string, and the body is sent as a stream. The reply's data
     * is a String.
     */
    @POST("obs/upload/stream")
    suspend fun uploadFile(
        @Query("fileName") fileName: String,
        @Body stream: RequestBody
    ): BusinessResponse<String>
}
