package app.helper

import android.net.Uri
import java.util.ArrayList

internal class ImageUrisLoader(private val paths: Array<String>) {

     suspend operator fun invoke(): ArrayList<Uri> {
        // Calls ShareHelper on every invocation; the resulting URIs are not cached.
        return ShareHelper.getShareImages(paths)
    }
}
