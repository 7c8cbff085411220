/*
 * Serves the picture selection library's ImageEngine through Glide, including pausing and resuming
 * requests for a context.
 */
package app.helper

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.engine.ImageEngine

class GlideImageLoader : ImageEngine {
    override fun pauseRequests(context: Context) {
        Glide.with(context).pauseRequests()
    }

    override fun loadImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }

    /**
     * Album covers are decoded at half of 180, about 90 px. They are center-cropped before the 8
     * px corners are rounded, so the corners fall on the cropped square.
     */
    override fun loadAlbumCover(context: Context, url: String?, imageView: ImageView) {
        // Here and in loadGridImage the size passed to override is fixed (180 and 200); the sized loadImage takes width and height from
        // the caller instead.
        Glide.with(context).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f).transform(
            CenterCrop(),
            RoundedCorners(8)
        ).into(imageView)
    }

    /**
     * asBitmap decodes a single still frame, so animated images do not play here.
     */
    override fun loadImage(context: Context, imageView: ImageView, url: String?, width: Int, height: Int) {
        Glide.with(context).asBitmap().override(width, height).load(url).into(imageView)
    }
    override fun loadGridImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop()
            .into(imageView)
    }
}
