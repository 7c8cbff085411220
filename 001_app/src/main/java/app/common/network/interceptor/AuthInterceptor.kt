package app.common.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

/**
 * Adds the stored token as the "token" header to calls whose service method is [RequiresAuth];
 * other calls, and calls made while no token is stored, pass unchanged.
 */
class AuthInterceptor(private val token: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only Retrofit-made calls carry an Invocation tag; other calls have no method and pass
        // unchanged.
        val method = request.tag(Invocation::class.java)?.method()
        val value = if (method?.isAnnotationPresent(RequiresAuth::class.java) == true) token() else null
        // An empty token counts as none, so no blank header is sent.
        if (value.isNullOrEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("token", value).build())
    }
}
