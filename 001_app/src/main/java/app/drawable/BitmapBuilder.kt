/*
 * Collects bitmap transformations and runs them in order when asked. Each scale request is added
 * to the trailing MatrixPipeline, or to a new one if the last step is not a pipeline, so
 * consecutive matrix steps share one Matrix and produce one new bitmap. applyTransformations feeds
 * each step's output into the next and recycles every intermediate bitmap, but never the source
 * bitmap passed to create.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import app.context.SynchronizedObjectPool
import kotlin.math.max
import kotlin.math.min

class BitmapBuilder private constructor(private val bitmap: Bitmap) {
    private val transformations = ArrayList<Transformation>()

    /**
     * Reuses the last step only when it is a MatrixPipeline, so scale(2f).scale(0.5f) puts both
     * scales on one matrix and creates one new bitmap rather than two.
     */
    private fun lastOrNewPipeline(): MatrixPipeline {
        val lastTransformation = transformations.lastOrNull()
        return if (lastTransformation is MatrixPipeline) {
            lastTransformation
        } else {
            val newPipeline = MatrixPipeline()
            transformations.add(newPipeline)
            newPipeline
        }
    }

    /**
     * With no transformations the source bitmap itself is returned. Each call starts again from
     * the source, and the caller owns the returned bitmap.
     */
    fun applyTransformations(): Bitmap {
        var currentBitmap = bitmap
        for (transformation in transformations) {
            val newBitmap = transformation.transform(currentBitmap)
            // Recycle intermediate bitmaps, never the source bitmap
            if (currentBitmap != newBitmap && currentBitmap != this.bitmap) {
                currentBitmap.recycle()
            }
            currentBitmap = newBitmap
        }
        return currentBitmap
    }

    /**
     * A non-positive factor leaves width and height at -1, so ScaleTransformation adds nothing:
     * scale(0f) leaves the matrix as identity.
     */
    fun scale(scale: Float): BitmapBuilder {
        lastOrNewPipeline().addScale(scale)
        return this
    }

    companion object {
        private val PaintFactory: () -> Paint = {
            Paint(Paint.ANTI_ALIAS_FLAG)
        }

        private val PaintConfigurer: (Paint) -> Unit = {
            it.reset()
            it.isAntiAlias = true
        }

        private val PaintPool = SynchronizedObjectPool(
            capacity = 3,
            factory = PaintFactory,
            release = PaintConfigurer
        )

        fun create(bitmap: Bitmap): BitmapBuilder {
            return BitmapBuilder(bitmap)
        }
    }

    /**
     * A step that turns its input into a possibly new bitmap.
     */
    private interface Transformation {
        fun transform(bitmap: Bitmap): Bitmap
    }

    /**
     * A step that only post-concatenates onto a shared Matrix and reads the bitmap just for its
     * dimensions.
     */
    private interface MatrixTransformation {
        fun apply(matrix: Matrix, bitmap: Bitmap)
    }

    /**
     * Priority is a positive scale, then width and height together, then width alone, then height
     * alone; otherwise nothing is applied. For a 200x100 bitmap with target 100x100, scaleX is 0.5
     * and scaleY is 1.0: centerCrop uses 1.0 for a 200x100 result, centerInside uses 0.5 for
     * 100x50, and fitXY gives 100x100.
     */
    private class ScaleTransformation(
        private val scale: Float = -1f,
        private val width: Int = -1,
        private val height: Int = -1,
        @ScaleTypeMode private val scaleMode: Int = ScaleType.fitXY()
    ) : MatrixTransformation {
        override fun apply(matrix: Matrix, bitmap: Bitmap) {
            when {
                scale > 0 -> matrix.postScale(scale, scale)
                width > 0 && height > 0 -> {
                    val scaleX = width * 1.0f / bitmap.width
                    val scaleY = height * 1.0f / bitmap.height
                    when {
                        scaleMode.matches(ScaleType.centerCrop()) -> {
                            val centerCropScale = max(scaleX, scaleY)
                            matrix.postScale(centerCropScale, centerCropScale)
                        }

                        scaleMode.matches(ScaleType.centerInside()) -> {
                            val centerInsideScale = min(scaleX, scaleY)
                            matrix.postScale(centerInsideScale, centerInsideScale)
                        }

                        scaleMode.matches(ScaleType.fitWidth()) -> {
                            matrix.postScale(scaleX, scaleX)
                        }

                        scaleMode.matches(ScaleType.fitHeight()) -> {
                            matrix.postScale(scaleY, scaleY)
                        }

                        scaleMode.matches(ScaleType.fitXY()) -> {
                            matrix.postScale(scaleX, scaleY)
                        }
                    }
                }

                // With only a width, the aspect ratio is kept unless the mode is fitHeight, in
                // which case nothing is applied.
                width > 0 -> {
                    val scaleX = width * 1.0f / bitmap.width
                    if (!scaleMode.matches(ScaleType.fitHeight())) {
                        matrix.postScale(scaleX, scaleX)
                    }
                }

                // With only a height, fitWidth mode likewise applies nothing.
                height > 0 -> {
                    val scaleY = height * 1.0f / bitmap.height
                    if (!scaleMode.matches(ScaleType.fitWidth())) {
                        matrix.postScale(scaleY, scaleY)
                    }
                }
            }
        }
    }

    /**
     * A fresh Matrix is built on each transform call, and each step measures the pipeline's input
     * bitmap rather than the size reached so far.
     */
    private class MatrixPipeline : Transformation {
        private val matrixTransforms = ArrayList<MatrixTransformation>()

        override fun transform(bitmap: Bitmap): Bitmap {
            val matrix = Matrix()
            matrixTransforms.forEach {
                it.apply(matrix, bitmap)
            }
            // The output size is the full source rectangle mapped through the matrix, and
            // filtering is on for smoother scaling.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        fun addScale(scale: Float) {
            matrixTransforms.add(ScaleTransformation(scale))
        }
    }
}
