/*
 * Extension helpers that wrap android.graphics rectangle and region operations so each one returns
 * its result as a value. Most of them copy the receiver first and change only the copy, so the
 * caller's rectangle stays as it was. Float rectangles are turned into integer ones with roundOut
 * before they become a Region, which grows them to whole pixels. mapRectF is the one helper that
 * changes its receiver in place.
 */
package app.rect

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

/**
 * Every edge is multiplied, so the origin moves as well as the size: with scale 2, Rect(1, 2, 3,
 * 4) becomes Rect(2, 4, 6, 8). Int products can overflow when edges are large.
 */
fun Rect.scaleRect(scale: Int): Rect {
    val temp = Rect(this)
    temp.top *= scale
    temp.left *= scale
    temp.right *= scale
    temp.bottom *= scale
    return temp
}

fun RectF.scaleRectF(scale: Float): RectF {
    val temp = RectF(this)
    temp.top *= scale
    temp.left *= scale
    temp.right *= scale
    temp.bottom *= scale
    return temp
}

fun RectF.scaleRectFByInt(scale: Int): RectF {
    val float = scale.toFloat()
    val temp = RectF(this)
    temp.top *= float
    temp.left *= float
    temp.right *= float
    temp.bottom *= float
    return temp
}

/**
 * roundOut floors left and top and ceils right and bottom, so RectF(0.2, 0.5, 1.1, 2.0) gives
 * Rect(0, 0, 2, 2), and the result always covers the float rectangle.
 */
fun RectF.toRect(): Rect {
    val rect = Rect()
    roundOut(rect)
    return rect
}

fun Rect.toRectF(): RectF = RectF(this)

fun Rect.toRegion(): Region = Region(this)

fun RectF.rectFToRegion(): Region {
    val rect = Rect()
    roundOut(rect)
    return Region(rect)
}

/**
 * Matrix.mapRect writes the transformed bounds back into the receiver, so the caller's RectF
 * changes and that same instance is returned. With a rotation, the result is the axis-aligned box
 * around the rotated corners.
 */
fun RectF.mapRectF(m: Matrix): RectF {
    m.mapRect(this)
    return this
}

/**
 * XOR keeps only the area covered by exactly one of the two rectangles, so where they overlap
 * drops out.
 */
fun Rect.xorRegion(r: Rect): Region {
    val region = Region(this)
    region.op(r, Region.Op.XOR)
    return region
}

/**
 * Both sides are rounded outward first, so fractional edges widen the XOR result to whole pixels.
 */
fun RectF.xorRectFRegion(r: RectF): Region {
    val rect1 = Rect()
    roundOut(rect1)
    val region = Region(rect1)
    val rect2 = Rect()
    r.roundOut(rect2)
    region.op(rect2, Region.Op.XOR)
    return region
}

/**
 * Rect.intersect returns false and leaves the copy unchanged when the rectangles don't overlap. A
 * disjoint argument therefore yields a copy of the receiver rather than an empty rectangle, and
 * the lint suppression covers ignoring that boolean.
 */
@SuppressLint("CheckResult")
fun Rect.intersectRect(r: Rect): Rect {
    val temp = Rect(this)
    temp.intersect(r)
    return temp
}

@SuppressLint("CheckResult")
fun RectF.intersectRectF(r: RectF): RectF {
    val temp = RectF(this)
    temp.intersect(r)
    return temp
}

fun RectF.getRectFLeft(): Float = left

fun Rect.getRectLeft(): Int = left

fun RectF.getRectFTop(): Float = top

fun Rect.getRectTop(): Int = top

fun RectF.getRectFRight(): Float = right

fun Rect.getRectRight(): Int = right

fun RectF.getRectFBottom(): Float = bottom

fun Rect.getRectBottom(): Int = bottom

fun Rect.containsPoint(p: Point): Boolean = contains(p.x, p.y)

fun RectF.containsPointF(p: PointF): Boolean = contains(p.x, p.y)

/**
 * Moves the rectangle by -scale on both axes and keeps its size; scale 3 turns Rect(5, 5, 10, 10)
 * into Rect(2, 2, 7, 7).
 */
fun Rect.shiftRectNegative(scale: Int): Rect {
    val temp = Rect(this)
    temp.offset(-scale, -scale)
    return temp
}

fun Rect.offsetRectByNegativePoint(xy: Point): Rect {
    val temp = Rect(this)
    temp.offset(-xy.x, -xy.y)
    return temp
}

fun RectF.shiftRectFNegative(scale: Float): RectF {
    val temp = RectF(this)
    temp.offset(-scale, -scale)
    return temp
}

fun RectF.offsetRectFByNegativePoint(xy: PointF): RectF {
    val temp = RectF(this)
    temp.offset(-xy.x, -xy.y)
    return temp
}

/**
 * DIFFERENCE keeps the part of the receiver that r doesn't cover; if r covers the receiver
 * completely, the region is empty.
 */
fun Rect.differenceRegion(r: Rect): Region {
    val region = Region(this)
    region.op(r, Region.Op.DIFFERENCE)
    return region
}

fun RectF.differenceRectFRegion(r: RectF): Region {
    val rect1 = Rect()
    roundOut(rect1)
    val region = Region(rect1)
    val rect2 = Rect()
    r.roundOut(rect2)
    region.op(rect2, Region.Op.DIFFERENCE)
    return region
}

/**
 * Rect.union does nothing for an empty r, and an empty receiver copy takes r's bounds, so the
 * result is the smallest box holding both inputs.
 */
fun Rect.unionRect(r: Rect): Rect {
    val temp = Rect(this)
    temp.union(r)
    return temp
}

fun RectF.unionRectF(r: RectF): RectF {
    val temp = RectF(this)
    temp.union(r)
    return temp
}

/**
 * Adds the same amount to both axes, so the move is always diagonal.
 */
fun Rect.offsetRect(scale: Int): Rect {
    val temp = Rect(this)
    temp.offset(scale, scale)
    return temp
}

fun Rect.offsetRectByPoint(xy: Point): Rect {
    val temp = Rect(this)
    temp.offset(xy.x, xy.y)
    return temp
}

/**
 * Gives the same result as unionRect.
 */
fun Rect.mergeRects(r: Rect): Rect {
    val temp = Rect(this)
    temp.union(r)
    return temp
}

fun RectF.offsetRectF(delta: Float): RectF {
    val temp = RectF(this)
    temp.offset(delta, delta)
    return temp
}

fun RectF.offsetRectFByPoint(xy: PointF): RectF {
    val temp = RectF(this)
    temp.offset(xy.x, xy.y)
    return temp
}

fun RectF.mergeRectFs(r: RectF): RectF {
    val temp = RectF(this)
    temp.union(r)
    return temp
}
