package viewmodel.initializer

/**
 * Marks the factory-building DSL, so an inner builder block cannot reach an outer builder's members.
 */
@DslMarker
annotation class InitializerDsl
