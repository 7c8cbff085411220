/*
 * Keeps one shared ImageLoaderConfig. edit derives the next config from it and empties the old
 * caches before the swap. If block throws, nothing is cleared or replaced.
 */
package app.image

class ImageLoaderHolder {

  companion object {

    var instance = ImageLoaderConfig()
      private set

    /**
     * Edits configuration and clears caches
     */
    fun edit(block: ImageLoaderConfig.Builder.() -> Unit) {
      val builder = instance.newBuilder()
      builder.block()
      instance.memoryCache.clear()
      instance.diskCache.clear()
      instance = builder.build()
    }
  }

}
