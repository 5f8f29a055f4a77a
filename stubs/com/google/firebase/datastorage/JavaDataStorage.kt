// Stand-in for Firebase's data storage, which no registry here serves: only what app.profile calls.
package com.google.firebase.datastorage

import android.util.Log

object JavaDataStorage {
    /** Recovers from a corrupt read of the storage [name]: logs the failure and answers empty data. */
    @JvmStatic
    fun recoverFromCorruption(name: String, failure: Throwable): Map<String, Any?> {
        Log.w("JavaDataStorage", "Corrupt data in $name, starting empty", failure)
        return emptyMap()
    }
}

class DataStorageSettings(@JvmField val name: String)
