/*
 * Wraps a file-type string. PNG and JPG key drawableDecoderMap entries.
 */
package app.image

@JvmInline
value class ImageType(val imageType: String) {
  companion object {
    val PNG = ImageType("png")
    val JPG = ImageType("jpg")
  }
}
