/*
 * Shows the user's invite statistics and a paged list of their invites, with pull-to-refresh and
 * load-more. initData requests the stats and the first page. A refresh resets the shared page
 * counter to 1 and reloads both. A load-more advances the counter before requesting, and steps it
 * back if the request fails. The page counter and the adapter are shared by every request
 * callback.
 */
package cn.zentetra.vod.ui.invite

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.invite.InviteListAdapter
import exception.ApiException
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity

import com.scwang.smartrefresh.layout.SmartRefreshLayout

import com.scwang.smartrefresh.layout.api.RefreshLayout

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * 我的邀请列表
 */
class MyInviteListActivity : BaseActivity(), OnRefreshListener, OnLoadMoreListener {

    override fun getLayoutResID(): Int = R.layout.activity_my_invite_list

    override fun initData() {
        super.initData()
        
        // 加载统计信息
        loadStats()
        
        // 加载列表数据
        loadList(true)
    }

    override fun initView() {
        super.initView()

        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // Created here and kept nullable, so the request callbacks use safe calls and skip updates
        // while it is null.
        adapter = InviteListAdapter()
        recyclerView.setAdapter(adapter)

        // 刷新控件
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        refreshLayout.setEnableLoadMore(true)
    }

    private var adapter: InviteListAdapter? = null
    private var total = 0

    /**
     * 加载统计信息
     */
    private fun loadStats() {
        val api: VodApi = RetrofitManager.create(VodApi::class.java)
        // When the API is unavailable the method returns silently and the stat views keep their
        // current text.
        if (ApiGuard.isUnavailable(api)) return
        
        val call = api.getInviteStats()

        RequestSubscriber.subscribeForActivity(
            mActivity,
            call,
            object : ApiCallback<Map<String, Any?>>() {
                override fun onSuccess(data: Map<String, Any?>) {
                    renderStats(data)
                }

                // A stats failure is only logged, so the list below still loads and shows
                // normally.
                override fun onError(e: ApiException) {
                    Log.e("MyInviteList", "加载统计信息失败: ${e.message}")
                    // 统计信息加载失败不影响列表显示
                }
            }
        )
    }

    /**
     * 渲染统计信息
     */
    private fun renderStats(data: Map<String, Any?>) {
        // A missing or wrongly typed section falls back to an empty map, and every counter then
        // shows 0; the try keeps a failed view lookup from escaping the callback.
        try {
            val inviteStats: Map<String, Any> = (data["invite_stats"] as? Map<String, Any>) ?: emptyMap()
            val rewardStats: Map<String, Any> = (data["reward_stats"] as? Map<String, Any>) ?: emptyMap()
            
            // 渲染邀请统计
            val totalInvites = (inviteStats["total_invites"] as? Number)?.toInt() ?: 0
            val totalInvitesEl = findViewById<TextView>(R.id.tv_total_invites)
            totalInvitesEl.setText(totalInvites.toString())
            
            // 渲染奖励统计
            val totalDays = (rewardStats["total_days"] as? Number)?.toInt() ?: 0
            val totalRewardDaysEl = findViewById<TextView>(R.id.tv_total_reward_days)
            totalRewardDaysEl.setText(totalDays.toString())
            
            // 渲染本月新增
            val monthlyNew = getMonthlyNewCount(inviteStats, rewardStats)
            findViewById<android.widget.TextView>(R.id.tv_monthly_new).setText(monthlyNew.toString())
            
            Log.d("MyInviteList", "统计信息渲染完成: 总邀请=$totalInvites, 总奖励=${totalDays}天, 本月新增=$monthlyNew")
        } catch (e: Exception) {
            Log.e("MyInviteList", "渲染统计信息失败", e)
        }
    }

    /**
     * 获取本月新增邀请数（当前返回总邀请数）
     */
    private fun getMonthlyNewCount(inviteStats: Map<String, Any>, rewardStats: Map<String, Any>): Int {
        // The monthly figure is read from total_invites, so it always equals the total shown above
        // it; rewardStats is not consulted.
        val totalInvites = (inviteStats["total_invites"] as? Number)?.toInt() ?: 0
        return totalInvites 
    }

    /**
     * The page is 1-based and shared by refresh and load-more; it must hold the page being
     * requested when loadList runs.
     */
    private var page = 1
    private val pageSize = 20

    /**
     * 加载列表数据
     */
    private fun loadList(refresh: Boolean) {
        val api: VodApi = RetrofitManager.create(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        
        // The page is read when the call is built, so callers must set it first.
        val call = api.inviteMyList(page, pageSize)

        RequestSubscriber.subscribeForActivity(
            mActivity,
            call,
            object : LoadingSubscriber<Map<String, Any>>(mActivity) {
                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(mActivity, e.errorMsg ?: getString(R.string.load_failed))

                    if (refresh) {
                        refreshLayout.finishRefresh(false)
                    } else {
                        // Rolls back the increment from onLoadMore so the next pull asks for the
                        // same page again, e.g. a failed page 3 returns to 2 and the retry
                        // requests 3.
                        page -= 1
                        refreshLayout.finishLoadMore(false)
                    }
                }

                override fun onSuccess(data: Map<String, Any>) {
                    // Any value under "list" that is not a List yields an empty page instead of an
                    // error.
                    val listRaw: List<Map<String, Any>> = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                    // Each row is copied into a mutable map with nullable values before it goes to
                    // the adapter.
                    val list = listRaw.map { item -> item.toMutableMap<String, Any?>() }
                    total = (data["total"] as? Number)?.toInt() ?: 0
                    
                    // 调试日志
                    android.util.Log.d("MyInviteList", "API返回数据: $data")
                    android.util.Log.d("MyInviteList", "解析后的列表: $list")
                    android.util.Log.d("MyInviteList", "列表大小: ${list.size}")

                    if (refresh) {
                        android.util.Log.d("MyInviteList", "刷新模式，设置新数据")
                        adapter?.setNewData(list)
                    } else {
                        android.util.Log.d("MyInviteList", "加载更多模式，添加数据")
                        adapter?.addData(list)
                    }
                    
                    android.util.Log.d("MyInviteList", "适配器数据数量: ${adapter?.data?.size}")
                    android.util.Log.d("MyInviteList", "适配器是否为空: ${adapter?.data?.isEmpty()}")
                    
                    // 控制空页面显示/隐藏
                    val imgEmpty = findViewById<android.widget.LinearLayout>(R.id.llEmpty)
                    // The empty view appears only when the first page is empty; an empty load-more
                    // page leaves the existing rows visible.
                    val shouldShowEmpty = list.isEmpty() && page == 1
                    imgEmpty.setVisibility(if (shouldShowEmpty) View.VISIBLE else View.GONE)

                    // A short page ends paging, e.g. 7 rows with pageSize 20 disables further
                    // load-more, while exactly 20 rows allows another.
                    if (list.size < pageSize) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                    adapter?.notifyDataSetChanged()
                    android.util.Log.d("MyInviteList", "已通知适配器数据变化")
                }
            }
        )
    }

    /**
     * Resetting the page before loadList makes the request ask for page 1 and take the
     * replace-data branch.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        loadStats()
        loadList(true)
        // The refresh indicator is closed immediately instead of waiting for the response; onError
        // still reports failure through finishRefresh(false).
        refreshLayout.finishRefresh()
    }

    /**
     * The page is incremented before the request, and onError undoes this on failure.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        page += 1
        loadList(false)
    }

    /**
     * These getters call findViewById on every access instead of caching the view.
     */
    private val recyclerView: RecyclerView
        get() = findViewById(R.id.recyclerView)

    private val refreshLayout: SmartRefreshLayout
        get() = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
}
