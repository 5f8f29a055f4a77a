/*
 * A process-wide registry whose load state and callback set are guarded by one read-write lock.
 * Readers check the state under the read lock, and register adds to an insertion-ordered set.
 * onLoaded switches to LOADED and runs each waiting callback once.
 */
package emojicompat

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Holds the load state of the emoji data and the init callbacks that wait for it to load.
 */
class EmojiRegistry private constructor() {
    @JvmField val lock = ReentrantReadWriteLock()
    @JvmField val callbacks = LinkedHashSet<Runnable>()
    private var loadState = LOADING

    fun getLoadState(): Int {
        lock.readLock().lock()
        try {
            return loadState
        } finally {
            lock.readLock().unlock()
        }
    }

    fun register(callback: Runnable) {
        lock.writeLock().lock()
        try {
            // A callback registered after onLoaded is only stored and is never run, so callers
            // check getLoadState first, as EmojiWatcher does.
            callbacks.add(callback)
        } finally {
            lock.writeLock().unlock()
        }
    }

    /** Called by the code that loads the emoji data once it has loaded; runs the waiting callbacks. */
    fun onLoaded() {
        lock.writeLock().lock()
        val waiting = try {
            loadState = LOADED
            // The set is copied and cleared under the lock and run after unlocking, so a callback
            // that registers again lands in the cleared set, not in the list being run.
            ArrayList(callbacks).also { callbacks.clear() }
        } finally {
            lock.writeLock().unlock()
        }
        waiting.forEach { it.run() }
    }

    companion object {
        const val LOADING = 0
        const val LOADED = 1
        private val instance = EmojiRegistry()

        @JvmStatic
        fun getInstance(): EmojiRegistry = instance
    }
}
