/*
 * Measures child views along one axis of a FrameLayout host, counting a child's margins into its
 * extent and the host's padding out of the usable space.
 */
package layout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import app.profile.OrientationHelper

class LayoutHost(context: Context) : FrameLayout(context)

/**
 * Orientation 0 measures along the host's width, 1 along its height. It has no observers.
 */
class OrientedHelper(@JvmField val host: LayoutHost, @JvmField val orientation: Int) : OrientationHelper(host) {
    override fun getDecoratedStart(view: View): Int {
        // The cast needs margin layout params; a child with plain ViewGroup.LayoutParams throws
        // ClassCastException.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Any orientation other than 0 takes the vertical branch.
        return if (orientation == 0) view.left - params.leftMargin else view.top - params.topMargin
    }

    override fun getDecoratedEnd(view: View): Int {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        return if (orientation == 0) view.right + params.rightMargin else view.bottom + params.bottomMargin
    }

    /**
     * For example, a width of 100 with paddings 1 and 3 gives 97 - 1 = 96.
     */
    override fun getTotalSpace(): Int = getEndAfterPadding() - getStartAfterPadding()

    override fun getStartAfterPadding(): Int = if (orientation == 0) host.paddingLeft else host.paddingTop

    override fun getEndAfterPadding(): Int =
        if (orientation == 0) host.width - host.paddingRight else host.height - host.paddingBottom

    override fun onFirstObserver() {}

    override fun onLastObserver() {}
}
