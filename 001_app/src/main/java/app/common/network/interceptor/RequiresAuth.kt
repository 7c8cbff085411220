package app.common.network.interceptor

/**
 * Marks a BusinessService call that must carry the user's token; [AuthInterceptor] adds it.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiresAuth
