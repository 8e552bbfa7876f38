/*
 * Keeps a 1–5 star rating per positive content id in private shared preferences, one int key per
 * id; 0 means unrated, both for non-positive ids and for missing or out-of-range stored values.
 */
package app.session

import android.content.Context

/**
 * Star ratings stored per content id.
 */
object ContentRatingStore {
    const val PREFS_NAME = "iqtv_user_content_rating"

    fun getRating(context: Context, vodId: Int): Int {
        if (vodId <= 0) return 0
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default falls outside 1..5, so a missing key reads as 0, as does a stored 7.
        val stored = prefs.getInt(starKey(vodId), INVALID_RATING)
        return if (stored in 1..5) stored else 0
    }

    fun setRating(context: Context, vodId: Int, stars: Int) {
        if (vodId <= 0) return
        // Clamping means a rating cannot be cleared here: stars 0 is saved as 1 and stars 9 as 5.
        val clamped = stars.coerceIn(1, 5)
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(starKey(vodId), clamped)
            .apply()
    }

    private fun starKey(vodId: Int): String = "star_$vodId"

    const val INVALID_RATING = -1
}
