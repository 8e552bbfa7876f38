package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/** Idles the main looper until the app's background work (io threads, OkHttp) gives a value; up to 5 s. */
public final class MainLooperWait {

    private MainLooperWait() {
    }

    public static <T> T until(Supplier<T> value) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return value.get();
    }
}
