/*
 * DSL entry points: buildFactory runs the block on a fresh FactoryBuilder and then builds the
 * factory, while the reified overload infers the class.
 */
package viewmodel.initializer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified VM : ViewModel> FactoryBuilder.addInitializer(noinline initializer: (Extras) -> VM) {
    addInitializer(VM::class, initializer)
}

fun buildFactory(builder: FactoryBuilder.() -> Unit): ViewModelProvider.Factory {
    val factoryBuilder = FactoryBuilder()
    factoryBuilder.builder()
    return factoryBuilder.build()
}
