/*
 * Marks an HttpClientOption; its two constructor arguments are not kept as properties.
 */
package app.image

class TimeoutConfig(connectTimeoutInMillis: Int, readTimeoutInMillis: Int) : HttpClientOption
