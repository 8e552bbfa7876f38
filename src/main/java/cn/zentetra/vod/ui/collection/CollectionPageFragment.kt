/*
 * Shows one tab of the collection screen as a three-column grid, fetching favorites from VodApi
 * page by page and mapping them to CollectionBean. The hosting CollectionActivity owns the shared
 * page counter, edit mode and current tab, which this fragment reads and changes. On view creation
 * only the current tab loads its first page; other tabs wait for reload. Each response goes
 * through showPageData, which replaces or appends adapter data and updates the empty view and
 * load-more footer.
 */
package cn.zentetra.vod.ui.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import exception.ApiException
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.CollectionMapper
import app.session.RetrofitManager as ServiceLocator
import api.VodApi
import cn.zentetra.vod.bean.CollectionBean
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.TopicFavoriteItemBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.play.PlayActivity
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity
import cn.zhuzhumeiju.android.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class CollectionPageFragment : Fragment() {

    private var tabIndex: Int = 0
    lateinit var adapter: CollectionActivity.CollectionAdapter

    companion object Factory {
        const val TAB_INDEX_KEY = "tab_index"

        fun newInstance(index: Int): CollectionPageFragment {
            return CollectionPageFragment().apply {
                arguments = Bundle().apply {
                    putInt(TAB_INDEX_KEY, index)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments tabIndex stays 0, the video tab.
        tabIndex = arguments?.getInt(TAB_INDEX_KEY) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(cn.zentetra.vod.R.layout.page_collection_list, container, false)

        // The cast is unchecked, so hosting this fragment in any other activity throws here;
        // checkbox visibility is fixed from editMode at the moment the adapter is built.
        val activity = getActivity() as CollectionActivity
        adapter = CollectionActivity.CollectionAdapter(showCheckbox = activity.editMode)

        val rvPage = view.findViewById<RecyclerView>(cn.zentetra.vod.R.id.rvPage)
        rvPage.layoutManager = GridLayoutManager(requireContext(), 3)
        rvPage.adapter = adapter

        adapter.setOnItemClickListener { adapter, view, position ->
            val bean = adapter.getItem(position) as? CollectionBean ?: return@setOnItemClickListener
            val mainActivity = getActivity() as? CollectionActivity ?: return@setOnItemClickListener
            // In edit mode a tap only flips the item's selection and asks the activity to recount;
            // navigation happens only outside edit mode.
            if (mainActivity.editMode) {
                bean.selected = !bean.selected
                adapter.notifyItemChanged(position)
                mainActivity.updateSelectCount()
            } else {
                // Type 3 opens topic detail with the id as a string; type 1 and every other type
                // open the player.
                when (bean.type) {
                    1 -> PlayActivity.launch(bean.target.id)
                    3 -> TopicDetailActivity.launch(requireContext(), bean.target.id.toString())
                    else -> PlayActivity.launch(bean.target.id)
                }
            }
        }

        val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pull-to-refresh is off, so the only gesture-driven request is load-more.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            val act = getActivity() as? CollectionActivity
            // The counter is advanced before the request, so page 2 becomes 3 and page 3 is
            // fetched; onError rolls it back if that request fails.
            act?.page = (act?.page ?: 1) + 1
            loadPage(reset = false, refreshLayout)
        }

        // Non-current tabs skip this first load and rely on reload being called later.
        if (isCurrentTab()) {
            loadPage(reset = true, refreshLayout)
        }

        return view
    }

    fun getAdapterOrNull(): CollectionActivity.CollectionAdapter? {
        // Lets callers reach the adapter before onCreateView has run without triggering an
        // uninitialized lateinit exception.
        if (::adapter.isInitialized) return adapter
        return null
    }

    // Tab 0 lists favorite videos, every other tab lists favorite topics
    fun loadPage(reset: Boolean, refreshLayout: SmartRefreshLayout) {
        val act = getActivity() as? CollectionActivity ?: return

        val api = ServiceLocator.createJsonService(VodApi::class.java)
        // When the guard says skip, the method returns without finishing the refresh layout's
        // load-more state.
        if (ApiGuard.shouldSkip(api)) return

        when (tabIndex) {
            0 -> {
                // Fetches the activity's current page with 10 items per page.
                RequestSubscriber.subscribeForActivity(act, api.goFavorites(act.page, 10), object : ApiCallback<Page<VodBean>>() {
                    override fun onSuccess(data: Page<VodBean>) {
                        val list = data.list ?: emptyList()
                        showPageData(act, refreshLayout, reset, list.map { CollectionMapper.fromVodBean(it) })
                    }

                    override fun onError(e: ApiException) {
                        // A failed later page undoes the increment so the next load-more retries
                        // it; a failure on page 1 leaves list and footer unchanged.
                        if (act.page > 1) {
                            act.page -= 1
                            refreshLayout.finishLoadMore(false)
                        }
                    }
                })
            }
            else -> {
                RequestSubscriber.subscribeForActivity(act, api.getTopicFavorites(act.page, 10), object : ApiCallback<Page<TopicFavoriteItemBean>>() {
                    override fun onSuccess(data: Page<TopicFavoriteItemBean>) {
                        val list = data.list ?: emptyList()
                        showPageData(act, refreshLayout, reset, list.map { CollectionMapper.fromTopicFavorite(it) })
                    }

                    override fun onError(e: ApiException) {
                        if (act.page > 1) {
                            act.page -= 1
                            refreshLayout.finishLoadMore(false)
                        }
                    }
                })
            }
        }
    }

    private fun showPageData(
        act: CollectionActivity,
        refreshLayout: SmartRefreshLayout,
        reset: Boolean,
        list: List<CollectionBean>
    ) {
        val emptyView = view?.findViewById<View>(R.id.emptyView)
        // Page 1 resets the no-more-data flag and shows the empty view based on all adapter data,
        // not just this response.
        if (act.page == 1) {
            refreshLayout.setNoMoreData(false)
            if (reset) {
                // With reset the list is replaced; without it, page 1 results are appended to what
                // is already shown.
                adapter.setNewData(list)
            } else {
                adapter.addData(list)
            }

            if (adapter.data.isEmpty()) {
                emptyView?.visibility = View.VISIBLE
            } else {
                emptyView?.visibility = View.GONE
            }

            act.updateEditButtonVisibility()
        } else {
            adapter.addData(list)
            // An empty later page, for example page 3 returning no items, marks the end of data;
            // otherwise the footer finishes successfully.
            if (list.isEmpty()) {
                refreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                refreshLayout.finishLoadMore(true)
            }
            act.updateEditButtonVisibility()
        }
    }

    fun reload(reset: Boolean) {
        // Does nothing if this fragment's view has not been created yet.
        val refreshLayout = view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout?.let { loadPage(reset, it) }
    }

    fun isCurrentTab(): Boolean {
        val act = getActivity() as? CollectionActivity ?: return false
        // True only when the activity's selected tab equals the index this fragment was created
        // with.
        return act.currentTabIndex() == tabIndex
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
