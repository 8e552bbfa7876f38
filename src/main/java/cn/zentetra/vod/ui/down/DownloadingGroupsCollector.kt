/*
 * Collects download groups for the downloading tab, keeping each group that has at least one
 * unfinished episode, with its completed episodes still included; for example, two completed and
 * one pending all stay listed. It then updates the fragment's groups, adapter, empty view and
 * flattened episodes, and reapplies the stored keys when select-all is on.
 */
package cn.zentetra.vod.ui.down

import android.view.View
import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadState
import kotlinx.coroutines.flow.FlowCollector

class DownloadingGroupsCollector(
    private val fragment: AllDownloadActivity.DownloadingFragment
) : FlowCollector<List<DownloadEpisodeGroup>> {
    override suspend fun emit(groups: List<DownloadEpisodeGroup>) {
        fragment.allGroups = groups.filter { group ->
            group.episodes.any { it.state !is DownloadState.Completed }
        }
        fragment.adapter.setGroups(fragment.allGroups)
        fragment.emptyView.visibility = if (fragment.allGroups.isEmpty()) View.VISIBLE else View.GONE

        fragment.allEpisodes = fragment.allGroups.flatMap { it.episodes }

        if (fragment.isAllSelected) {
            fragment.adapter.setSelectedKeys(fragment.selectedGroupKeys)
            fragment.updateSelectionUI()
        }
    }
}
