/*
 * Pairs a view model class with the lambda that builds it.
 */
package viewmodel.initializer

import androidx.lifecycle.ViewModel

class InitializerSpec<T : ViewModel>(
    val viewModelClass: Class<T>,
    val initializer: (Extras) -> T
)
