package app.image

/**
 * An option with no settings of its own. The default config maps SourceType.KIND_5 to it.
 */
class SimpleRequestOption : HttpClientOption
