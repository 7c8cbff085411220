package app.image

/**
 * A default image loader option
 */
class DefaultFetcher : HttpClientOption
