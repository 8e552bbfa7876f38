/*
 * Writable Extras seeded with another instance's entries; put stores a value under a typed key and
 * get reads it back.
 */
package viewmodel.initializer

class MutableExtras(initialExtras: Extras = Extras.Empty) : Extras() {

    init {
        extras.putAll(initialExtras.extras)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Key<T>): T? {
        return extras[key] as? T
    }

    fun <T> put(key: Key<T>, value: T) {
        extras[key] = value
    }
}
