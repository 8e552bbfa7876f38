package app.functional

import kotlin.jvm.internal.FunctionBase

/**
 * A function that takes its arguments as varargs and reports its arity.
 */

@SinceKotlin("1.3") public interface VarargCallable<R> : Function<R>, FunctionBase<R> {
    /**
     * All arguments arrive as one vararg array; arity reports the expected count.
     */
    public abstract fun callVararg(vararg args : Any?) : R
    public override val arity : Int
}
