package app.webview.client

interface PageLoadListener {

    /**
     * The URL is the one recorded at page start. HTTP errors pass the status code with an empty
     * description.
     */
    fun onError(url: String, errorCode: Int, description: CharSequence)

    /**
     * Page start to loading
     */
    fun onPageStarted(url: String)

    /**
     * Page finish to loading , only success
     */
    fun onPageFinished(url: String)


}
