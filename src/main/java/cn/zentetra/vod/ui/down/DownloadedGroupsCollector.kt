/*
 * Collects download groups for the downloaded tab: each emission keeps only completed episodes in
 * every group, drops groups left with none, and pushes the result into the fragment's group list,
 * adapter, empty view and flattened episode list. With select-all on, it reapplies the stored
 * group keys to the new data and refreshes the selection UI, so the selection outlasts each
 * update.
 */
package cn.zentetra.vod.ui.down

import android.view.View
import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadState
import kotlinx.coroutines.flow.FlowCollector

class DownloadedGroupsCollector(
    private val fragment: AllDownloadActivity.DownloadedFragment
) : FlowCollector<List<DownloadEpisodeGroup>> {
    override suspend fun emit(groups: List<DownloadEpisodeGroup>) {
        val groupsWithCompleted = groups.map { group ->
            group.copy(episodes = group.episodes.filter { it.state is DownloadState.Completed })
        }.filter { it.episodes.isNotEmpty() }

        fragment.allGroups = groupsWithCompleted
        fragment.adapter.setGroups(fragment.allGroups)
        fragment.emptyView.visibility = if (fragment.allGroups.isEmpty()) View.VISIBLE else View.GONE

        fragment.allEpisodes = fragment.allGroups.flatMap { it.episodes }

        if (fragment.isAllSelected) {
            fragment.adapter.setSelectedKeys(fragment.selectedGroupKeys)
            fragment.updateSelectionUI()
        }
    }
}
