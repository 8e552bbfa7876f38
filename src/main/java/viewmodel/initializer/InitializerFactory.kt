/*
 * Creates view models by matching the requested class against registered specs and invoking the
 * matching lambda with the given extras.
 */
package viewmodel.initializer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerFactory(
    vararg val initializers: InitializerSpec<*>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, Extras.Empty)

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> create(modelClass: Class<T>, extras: Extras): T {
        // Every matching initializer is invoked; the last result wins
        var viewModel: ViewModel? = null
        for (spec in initializers) {
            // Exact class equality is used, so specs for subclasses or superclasses never match.
            if (spec.viewModelClass == modelClass) {
                viewModel = spec.initializer.invoke(extras) as? ViewModel
            }
        }

        // Without any matching spec this throws, naming the requested class.
        return viewModel as T? ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
