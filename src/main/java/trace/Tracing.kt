/*
 * Opens an Android trace section; Trace requires a matching endSection on the same thread.
 */
package trace

import android.os.Trace

object Tracing {
    @JvmStatic
    fun startTask() {
        Trace.beginSection("startTask")
    }
}
