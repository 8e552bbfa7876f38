package app.session

/**
 * Facade over [ServiceLocator] for the call sites that ask for services by these names: Kotlin
 * calls `RetrofitManager.createJsonService(...)`, Java `RetrofitManager.INSTANCE.createJsonService(...)`.
 */
object RetrofitManager {

    /** The service interface on the shared JSON (Gson) Retrofit. */
    fun <T> createJsonService(service: Class<T>): T = ServiceLocator.INSTANCE.createJsonService(service)

    /** Same as [createJsonService]. */
    fun <T> create(service: Class<T>): T = ServiceLocator.INSTANCE.createJsonService(service)
}
