/*
 * Builds one Retrofit client for BusinessService on first use. It pairs a Moshi instance that
 * sends the response wrapper types to their hand-written adapters with an OkHttp interceptor that
 * adds the session token, read at request time. fetchAppInfo passes straight through, and
 * uploadFile turns a failed or empty answer into an IOException.
 */
package app.repository

import app.common.network.interceptor.AuthInterceptor
import app.common.support.UserSession
import app.config.AppConfig
import com.evmedex.finance.model.network.ApiResponse
import com.evmedex.finance.model.network.ApiResponseJsonAdapter
import com.evmedex.finance.model.network.BusinessResponse
import com.evmedex.finance.model.network.BusinessResponseJsonAdapter
import com.evmedex.finance.model.network.BusinessService
import com.evmedex.finance.model.network.EmptyBusinessResponse
import com.evmedex.finance.model.network.EmptyBusinessResponseJsonAdapter
import com.evmedex.finance.model.network.NetAppInfo
import com.evmedex.finance.model.network.NetAppInfoJsonAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.ParameterizedType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The business API ([BusinessService]) at AppConfig's primary URL, read with the hand-written
 * *JsonAdapter classes.
 */
object AppRepository {

    /**
     * The factory returns null for any annotated type and for any type it does not list, so Moshi
     * falls back to its other adapters for those.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(JsonAdapter.Factory { type, annotations, moshi ->
            val args = (type as? ParameterizedType)?.actualTypeArguments
            if (annotations.isNotEmpty()) null
            else when (Types.getRawType(type)) {
                // Generic wrappers get their type arguments: ApiResponse<NetAppInfo> passes
                // [NetAppInfo], and a raw ApiResponse with no arguments throws here.
                ApiResponse::class.java -> ApiResponseJsonAdapter<Any?>(moshi, args!!)
                BusinessResponse::class.java -> BusinessResponseJsonAdapter<Any?>(moshi, args!!)
                EmptyBusinessResponse::class.java -> EmptyBusinessResponseJsonAdapter(moshi)
                NetAppInfo::class.java -> NetAppInfoJsonAdapter(moshi)
                else -> null
            }
        })
        .build()

    /**
     * Lazy, so AppConfig's primary URL is read at the first call rather than when the object
     * loads.
     */
    private val service: BusinessService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.getPrimaryUrl())
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor { UserSession.accessToken }).build())
            // Answers go straight to the suspended caller, which resumes on its own dispatcher.
            .callbackExecutor { it.run() }
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BusinessService::class.java)
    }

    /** The latest published version of the app. */
    suspend fun fetchAppInfo(): ApiResponse<NetAppInfo> = service.getNetAppInfo()

    /**
     * Stores [bytes] under [objectKey] and returns the URL that serves them; a refusal from the
     * server throws with its reason.
     */
    suspend fun uploadFile(objectKey: String, bytes: ByteArray, mimeType: String): String {
        val response = service.uploadFile(objectKey, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        // Data counts only when the response reports success. Otherwise the exception message is
        // errorMsg, then message, then a fixed text carrying the code.
        return response.data?.takeIf { response.isSuccess }
            ?: throw IOException(response.errorMsg ?: response.message ?: "上传失败(${response.code})")
    }
}
