package cn.zentetra.vod.ui.play

import cn.zentetra.vod.bean.VodBean
import java.util.WeakHashMap

/*
 * Episodes of a play source that the play screen fetched after the detail (the detail may list a
 * source without its episodes). Kept beside the bean, keyed by source id, with the observers that
 * want to hear when a source's episodes arrive.
 */
private val loadedEpisodes = WeakHashMap<VodBean, MutableMap<Int, List<VodBean.GoMovieEpisode>>>()
private val episodeObservers = WeakHashMap<VodBean, MutableList<() -> Unit>>()

/** Stores the episodes fetched for the source sourceId. */
fun VodBean.updateEpisodes(sourceId: Int, list: List<VodBean.GoMovieEpisode>) {
    loadedEpisodes.getOrPut(this) { HashMap() }[sourceId] = ArrayList(list)
}

/** The episodes of source sourceId: fetched ones first, else those the detail carried. */
fun VodBean.episodesOf(sourceId: Int): List<VodBean.GoMovieEpisode> =
    loadedEpisodes[this]?.get(sourceId)
        ?: playSources?.firstOrNull { it.id == sourceId }?.episodes.orEmpty()

fun VodBean.observeEpisodes(observer: () -> Unit) {
    episodeObservers.getOrPut(this) { ArrayList() }.add(observer)
}

/** Drops the observers of this bean, once the screen that registered them is gone. */
fun VodBean.removeEpisodeObservers() {
    episodeObservers.remove(this)
}

/** Tells the observers that episodes were stored. */
fun VodBean.notifyEpisodesChanged() {
    episodeObservers[this]?.toList()?.forEach { it() }
}
