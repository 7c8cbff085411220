/*
 * An HttpClientOption with no members, which the default requestMap builds for SourceType.KIND_3.
 */
package app.image

class ThreadSafeDecoder : HttpClientOption
