package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools;

public final class FactoryPools {
    /**
     * Capacity used by createDefaultListPool.
     */
    public static final int DEFAULT_LIST_POOL_SIZE = 20;
    public static final String TAG = "FactoryPools";

    /**
     * One shared raw-typed instance. getNoOpResetter casts it to any T, which works because reset
     * ignores its argument.
     */
    public static final Resetter<Object> NO_OP_RESETTER =
            new Resetter<Object>() {
                @Override
                public void reset(@NonNull Object object) {
                    // Do nothing.
                }
            };

    /**
     * Interface for tracking the recycled state of an object that should be pooled.
     */
    public interface Poolable {
        /**
         * Returns a {@link StateVerifier} for verifying the state of an object.
         *
         * <p>For simple objects, use {@link StateVerifier#newInstance()}.
         */
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * Interface for creating new instances of {@link T}.
     *
     * @param <T> The type of object this factory creates instances for.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * Interface for resetting a previously used instance of T before pooling it so that it is ready
     * to be used again.
     *
     * @param <T> The type of object this factory creates instances for.
     */
    public interface Resetter<T>  {
        void reset(@NonNull T object);
    }

    /**
     * Wraps the given pool so that it creates new instances using the given factory and does no
     * additional resetting.
     *
     * <p>Items that implement {@link Poolable} will have their state tracked.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(
            @NonNull Pools.Pool<T> delegateObjectPool,
            @NonNull Factory<T> factory) {
        // Only the reset step is skipped. ResettingPool still toggles the recycled flag on
        // Poolable items.
        return createPoolWithResetter(delegateObjectPool, factory, FactoryPools.<T>getNoOpResetter());
    }

    /**
     * Wraps the given pool so that it creates new instances using the given factory and resets
     * released instances using the given resetter.
     *
     * <p>Items that implement {@link Poolable} will have their state tracked.
     */
    @NonNull
    public static <T> Pools.Pool<T> createPoolWithResetter(
            @NonNull Pools.Pool<T> delegateObjectPool,
            @NonNull Factory<T> factory,
            @NonNull Resetter<T> resetter) {
        // Every pool built here goes through ResettingPool, so create-on-miss and state tracking
        // behave the same for all of them.
        return new ResettingPool<T>(delegateObjectPool, factory, resetter);
    }

    /**
     * Returns a non-thread safe pool of limited size that creates new instances using the given
     * factory.
     *
     * <p>Objects are returned to the pool using{@link Pools.Pool#release(Object)}.
     *
     * <p>Items that implement {@link Poolable} will have their state tracked.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createBoundedPool(
            int size, @NonNull Factory<T> factory) {
        // SimplePool is not synchronized, so acquire and release must stay on a single thread.
        return createPool(new Pools.SimplePool<T>(size), factory);
    }


    /**
     * Returns a thread safe pool of limited size that creates new instances using the given
     * factory.
     *
     * <p>Objects are returned to the pool using{@link Pools.Pool#release(Object)}.
     *
     * <p>Items that implement {@link Poolable} will have their state tracked.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(
            int size, @NonNull Factory<T> factory) {

        return createPool(new Pools.SynchronizedPool<T>(size), factory);
    }

    /**
     * Returns a thread safe pool of {@link List}s with the default size.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(DEFAULT_LIST_POOL_SIZE);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int maxSize) {
        // The pool is synchronized, so lists may be shared across threads. Each list is cleared on
        // release so a reused list never carries old elements.
        return createPoolWithResetter(
                new Pools.SynchronizedPool<List<T>>(maxSize),
                new Factory<List<T>>() {
                    @NonNull
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(@NonNull List<T> object) {
                        object.clear();
                    }
                });
    }

    @NonNull
    public static <T> Resetter<T> getNoOpResetter() {
        // Unchecked cast of the shared instance, so no resetter is allocated per type.
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Adds create-on-miss, reset-on-release and recycled-state tracking on top of any Pools.Pool.
     */
    public static final class ResettingPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;//这个pool有不同的缓冲大小, 比如SimplePool, SynchronizedPool等
        public final Factory<T> factory;
        public final Resetter<T> resetter;
        public ResettingPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // Marked recycled before reset, so any use after release fails in throwIfRecycled.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            resetter.reset(instance);
            // Reset runs even if the delegate then declines the instance. The delegate's result is
            // returned unchanged.
            return pool.release(instance);
        }

        @Override
        public T acquire() {
            T instance = pool.acquire();
            // An empty pool is not an error: a new instance comes from the factory.
            if (instance == null) {
                instance = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + instance.getClass());
                }
            }
            // Cleared on every acquire, for reused and newly created instances alike.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(false);
            }
            return instance;
        }
    }
}
