/*
 * Typed key-value container passed to view model initializers; Empty always answers null.
 */
package viewmodel.initializer

abstract class Extras {

    abstract operator fun <T> get(key: Key<T>): T?

    val extras = mutableMapOf<Key<*>, Any?>()

    interface Key<T>

    object Empty : Extras() {
        override fun <T> get(key: Key<T>): T? {
            return null
        }

    }
}
