package app.image

/**
 * This is an empty option. The default config maps SourceType.KIND_2 to a new instance.
 */
class NoopHttpClient : HttpClientOption
