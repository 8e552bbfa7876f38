/*
 * Finds a view's SavedStateRegistryOwner by walking up from the view through its parents and
 * returning the first owner stored under the shared view-tree tag. The setter stores the owner on
 * this view only.
 */
package app.savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

@get:JvmName("get")
@set:JvmName("set")
var View.savedStateOwner: SavedStateRegistryOwner?
    get() = generateSequence(this, ParentViewFinder)
        .mapNotNull(SavedStateOwnerFinder)
        .firstOrNull()
    set(value) {
        setTag(R.id.view_tree_saved_state_registry_owner, value)
    }

private object ParentViewFinder : (View) -> View? {
  override fun invoke(view: View): View? {
    // A parent that is not a View ends the sequence, so the walk stops at the top of the view
    // hierarchy.
    val parent = view.parent
    if (parent is View) return parent
    return null
  }
}

private object SavedStateOwnerFinder : (View) -> SavedStateRegistryOwner? {
  override fun invoke(view: View): SavedStateRegistryOwner? {
    val savedStateOwner: Any? = view.getTag(R.id.view_tree_saved_state_registry_owner)
    if (savedStateOwner is SavedStateRegistryOwner) return savedStateOwner
    return null
  }
}
