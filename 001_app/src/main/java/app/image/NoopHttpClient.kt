package app.image

/**
 * @Description 不带任何配置的 Http 客户端配置项
 *
 **/
class NoopHttpClient : HttpClientOption
