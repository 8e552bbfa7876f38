/*
 * Collects view model classes with their creation lambdas and turns them into a single
 * InitializerFactory.
 */
package viewmodel.initializer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

@InitializerDsl
class FactoryBuilder {
    val initializerSpecs = mutableListOf<InitializerSpec<*>>()

    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (Extras) -> T
    ) {
        // Duplicates are kept, and the factory later uses the last one added for a class.
        initializerSpecs.add(InitializerSpec(clazz.java, initializer))
    }

    fun build(): ViewModelProvider.Factory {
        return InitializerFactory(*initializerSpecs.toTypedArray())
    }
}
