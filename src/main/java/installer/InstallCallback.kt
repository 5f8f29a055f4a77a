/*
 * Receives install result codes with optional data, plus a compression notice.
 */
package installer

import java.io.Serializable

interface InstallCallback {
    fun onResult(code: Int, data: Serializable?)
    fun onCompressed()
}
