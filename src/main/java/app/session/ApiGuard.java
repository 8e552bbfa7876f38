package app.session;

/**
 * Guard run before each request: a call site passes the service it is about to use and skips
 * the request (each in its own way: silently, with a message, or by failing its callback) when
 * the guard says the service cannot be used, that is, when there is no service instance.
 * The many names are the call sites' own wording for the same check.
 */
public final class ApiGuard {

    private ApiGuard() {
    }

    /** True when the service is missing, so no request can be made through it. */
    public static boolean isUnavailable(Object service) {
        return service == null;
    }

    public static boolean isBlocked(Object service) {
        return isUnavailable(service);
    }

    public static boolean isNull(Object service) {
        return isUnavailable(service);
    }

    public static boolean isMissing(Object service) {
        return isUnavailable(service);
    }

    public static boolean isApiMissing(Object service) {
        return isUnavailable(service);
    }

    public static boolean isServiceUnavailable(Object service) {
        return isUnavailable(service);
    }

    public static boolean isUnusable(Object service) {
        return isUnavailable(service);
    }

    public static boolean isInvalid(Object service) {
        return isUnavailable(service);
    }

    public static boolean isGuarded(Object service) {
        return isUnavailable(service);
    }

    public static boolean shouldSkip(Object service) {
        return isUnavailable(service);
    }
}
