// Stands in for CameraX's androidx.camera.core.CameraSelector (CameraX is not served): chooses a
// camera by the direction its lens faces.
package androidx.camera.core

class CameraSelector private constructor(internal val lensFacing: Int?) {

    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = Builder().requireLensFacing(LENS_FACING_FRONT).build()

        @JvmField
        val DEFAULT_BACK_CAMERA = Builder().requireLensFacing(LENS_FACING_BACK).build()
    }
}
