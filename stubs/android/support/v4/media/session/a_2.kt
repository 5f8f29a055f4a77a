// Stand-in for the support library's null check, which no registry here serves.
package android.support.v4.media.session

object a_2 {
    @JvmStatic
    fun d(value: Any?, message: String) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }
}
