package ly.img.android.pesdk.utils

/**
 * Holds one lazily made instance: [value] makes it with [factory] on first read, [forceDestroy]
 * hands it to [destroy] so that the next read makes a new one. Thread-safe.
 */
class SingletonReference<T : Any>(
    private val destroy: (T) -> Unit,
    private val factory: () -> T
) {
    private val lock = Any()
    private var instance: T? = null

    val value: T
        get() = synchronized(lock) {
            // The factory runs under the lock, so it runs once per lifetime. If it throws, nothing
            // is stored and the next read tries again.
            instance ?: factory().also { instance = it }
        }

    fun getIfExists(): T? = synchronized(lock) { instance }

    fun forceDestroy() {
        synchronized(lock) {
            val made = instance
            instance = null
            // destroy runs under the lock, so a concurrent read waits for it to finish and then
            // makes a fresh instance.
            if (made != null) destroy(made)
        }
    }
}
