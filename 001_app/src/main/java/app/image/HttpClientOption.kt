package app.image

/**
 * @Description //TODO Http 客户端的配置项
 *
 **/
interface HttpClientOption
