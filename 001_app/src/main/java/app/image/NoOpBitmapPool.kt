package app.image

/**
 * This is an empty option, as NoopHttpClient is; the default config maps SourceType.KIND_2 to
 * NoopHttpClient, not to this.
 */
class NoOpBitmapPool : HttpClientOption
