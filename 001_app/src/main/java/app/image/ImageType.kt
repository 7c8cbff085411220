package app.image

/**
 * Equality compares the wrapped string, so ImageType("png") and PNG are the same map key.
 */
inline class ImageType(val imageType: String) {
  companion object {
    val PNG = ImageType("png")
    val JPG = ImageType("jpg")
  }
}
