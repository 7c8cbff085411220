package app.helper

import android.content.Context
import android.widget.ImageView
import e.b.a.b_2
import e.b.a.n.r.d.i
import e.b.a.n.r.d.y
import e.e.a.a.l.f_2

class GlideImageLoader : f_2 {
    override fun a(context: Context) {
        b_2.t(context).u()
    }

    override fun b(context: Context, url: String?, imageView: ImageView) {
        b_2.t(context).r(url).s0(imageView)
    }

    override fun c(context: Context) {
        b_2.t(context).v()
    }

    override fun d(context: Context, url: String?, imageView: ImageView) {
        // Here and in f the size passed to S is fixed (180 and 200); e takes width and height from
        // the caller instead.
        b_2.t(context).l().v0(url).S(180, 180).Z(0.5f).f0(
            i(),
            y(8)
        ).s0(imageView)
    }

    override fun e(context: Context, imageView: ImageView, url: String?, width: Int, height: Int) {
        b_2.t(context).l().S(width, height).v0(url).s0(imageView)
    }
    override fun f(context: Context, url: String?, imageView: ImageView) {
        b_2.t(context).r(url).S(200, 200).c()
            .s0(imageView)
    }
}
