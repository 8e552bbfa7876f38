/*
 * Defers a call to VideoDetailFragment.updateDetailViews and passes along the values captured when
 * the runnable was built.
 */
package cn.zentetra.vod.ui.play

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are Kotlin boxes for captured mutable locals, so updateDetailViews reads and
 * writes the same flags and object as the code that created this runnable.
 */
internal class VideoDetailRunnable(
   private val player: Ref.BooleanRef,
   private val isLoading: Boolean,
   private val topPart: TextView,
   private val bottomPart: String,
   private val movie: VideoDetailFragment,
   private val showAllSeries: String,
   private val seriesList: Int,
   private val seriesMoviesDialog: Ref.ObjectRef<*>,
   private val checkIsDrama: TextView,
   private val root: Ref.BooleanRef,
) : Runnable {
   override
   fun run() {
      VideoDetailFragment.updateDetailViews(
         player,
         isLoading,
         topPart,
         bottomPart,
         movie,
         showAllSeries,
         seriesList,
         seriesMoviesDialog,
         checkIsDrama,
         root)
   }
}
