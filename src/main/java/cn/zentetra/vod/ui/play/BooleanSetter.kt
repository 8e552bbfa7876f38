/*
 * Function object that writes each Boolean it receives into a shared BooleanRef.
 */
package cn.zentetra.vod.ui.play

import kotlin.jvm.internal.Ref

class BooleanSetter(
    private val flag: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        flag.element = value
    }
}
