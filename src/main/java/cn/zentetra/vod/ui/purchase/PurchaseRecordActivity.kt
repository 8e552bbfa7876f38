/*
 * Shows the signed-in user's purchased films as a three-column grid with pull-to-refresh and paged
 * load-more. initData checks for a session and then calls loadRecords for page 1. The refresh and
 * load-more listeners set up in initView change the shared page and hasMore fields before calling
 * loadRecords again. Each response is mapped into PurchaseRecordItem values, which replace or
 * extend the adapter's list, and then the empty view and the refresh layout state are updated.
 * Tapping a cell or its cover opens PlayActivity only when the record has a positive contentId.
 */
package cn.zentetra.vod.ui.purchase

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import api.VodApi
import com.bumptech.glide.request.RequestOptions
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.PurchaseMovieListBean
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.play.PlayActivity
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.bumptech.glide.load.MultiTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class PurchaseRecordActivity : BaseActivity() {

    companion object {
        /**
         * Opens this screen from any Context and passes no extras, so the list starts at page 1.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PurchaseRecordActivity::class.java))
        }
    }

    private lateinit var adapter: PurchaseRecordAdapter
    /**
     * Next page to request, counting from 1: load-more raises it, refresh resets it and a failed
     * load-more steps it back.
     */
    private var page = 1
    /**
     * Becomes false once a page returns fewer than 20 items; load-more then ends without a request
     * until the next refresh.
     */
    private var hasMore = true

    override fun getLayoutResID(): Int = R.layout.activity_purchase_record

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvEmptyText)?.text = "暂无购买记录"

        // Starts empty; the first successful loadRecords call fills it through setNewData.
        adapter = PurchaseRecordAdapter(mutableListOf())
        findViewById<RecyclerView>(R.id.rvPurchaseRecord).layoutManager =
            GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rvPurchaseRecord).adapter = adapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setPrimaryColorsId(R.color.app_bg, R.color.gray_999)

        // Item taps and cover taps follow the same rule: only a positive contentId can be played.
        adapter.setOnItemClickListener { _, _, position ->
            val record = adapter.getItem(position) ?: return@setOnItemClickListener
            if (record.contentId > 0) {
                PlayActivity.start(record.contentId)
            } else {
                ToastUtils2.showShort(this, "暂无可播放影片信息")
            }
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        // Refresh restarts from page 1 and clears the no-more-data state, so load-more works again
        // after the list had reached its end.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            hasMore = true
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(false)
            loadRecords(isRefresh = true)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Stops a request past the last page and tells the layout again that no data remains,
            // so its load-more indicator ends.
            if (!hasMore) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                return@setOnLoadMoreListener
            }
            // Incremented before the request. For example, after page 2 has loaded, load-more sets
            // page to 3; if that load fails, onError returns page to 2, so the next load-more asks
            // for page 3 again.
            page++
            loadRecords(isRefresh = false)
        }
    }

    override fun initData() {
        super.initData()
        // Without a session the screen closes and the login screen opens instead, so no request is
        // made.
        if (!UserSession.hasSession()) {
            LoginActivity.start()
            finish()
            return
        }
        loadRecords(isRefresh = true)
    }

    private fun loadRecords(isRefresh: Boolean) {
        val service = RetrofitManager.createJsonService(VodApi::class.java)
        // When the guard blocks the service, loadRecords returns without a request and leaves the
        // refresh layout as it is.
        if (ApiGuard.isBlocked(service)) return

        // Requests the current page with a page size of 20 and delivers the result through a
        // callback bound to this activity.
        RequestSubscriber.subscribeForActivity(
            this,
            service.getPurchaseMovies(page, 20),
            object : ApiCallback<PurchaseMovieListBean>() {
                override fun onSuccess(data: PurchaseMovieListBean) {
                    // A null list counts as empty. A blank title falls back to a fixed
                    // placeholder, a null time becomes an empty string, and a blank cover becomes
                    // null so the cell shows its plain background.
                    val records = data.list.orEmpty().map { record ->
                        PurchaseRecordItem(
                            id = record.id,
                            title = record.contentTitle?.takeIf { it.isNotBlank() } ?: "购买影片",
                            time = record.createdAt.orEmpty(),
                            amount = record.coinsPaid,
                            cover = record.cover?.takeIf { it.isNotBlank() },
                            contentId = record.contentId
                        )
                    }.toMutableList()

                    // Refresh replaces the whole list, while load-more appends, so the adapter
                    // holds every page loaded since the last refresh.
                    if (isRefresh) {
                        adapter.setNewData(records)
                    } else {
                        adapter.addData(records)
                    }

                    // A page shorter than the requested size of 20 is the last one
                    hasMore = records.size >= 20
                    if (!hasMore) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                    }

                    // Checks the adapter's whole list, not only this page, so a short or empty
                    // last page after earlier pages keeps the empty view hidden.
                    findViewById<View>(R.id.emptyView).visibility =
                        if (adapter.data.isEmpty()) View.VISIBLE else View.GONE

                    if (isRefresh) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(true)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
                    }
                }

                // Shows the server message, or a generic failure text, and ends whichever
                // indicator started this load as failed.
                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@PurchaseRecordActivity, e.message ?: "加载失败")
                    if (isRefresh) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                    }
                    // Step back so the failed page is requested again on the next load
                    if (!isRefresh) page = maxOf(1, page - 1)
                }
            }
        )
    }

    /**
     * Display model for one grid cell, built from one entry of the purchase list; amount is the
     * number of coins paid.
     */
    data class PurchaseRecordItem(
        val id: Long,
        val title: String,
        val time: String,
        val amount: Int,
        val cover: String?,
        val contentId: Int
    )

    class PurchaseRecordAdapter(
        data: MutableList<PurchaseRecordItem>
    ) : BaseQuickAdapter<PurchaseRecordItem, BaseViewHolder>(
        R.layout.item_purchase_record, data
    ) {
        /**
         * Crops each cover to fill its view, then rounds all four corners with a radius of 20 and
         * no margin.
         */
        private val coverLoader = MultiTransformation<Bitmap>(
            CenterCrop(),
            RoundedCornersTransformation(20, 0, RoundedCornersTransformation.CornerType.ALL)
        )

        /**
         * Called for each cell that is bound; a null item leaves the cell unchanged.
         */
        override fun convert(helper: BaseViewHolder, item: PurchaseRecordItem?) {
            val record = item ?: return
            helper.setText(cn.zhuzhumeiju.android.R.id.tvTitle, record.title)
            helper.setText(cn.zhuzhumeiju.android.R.id.tvTime, record.time)
            // Shows the coins paid as a negative amount, so 30 becomes "-30金币"; a zero or negative
            // amount leaves the text blank.
            helper.setText(
                R.id.tvCoins,
                if (record.amount > 0) "-${record.amount}金币" else ""
            )

            val cover = helper.getView<ImageView>(R.id.ivCover)
            // The yellow background shows behind a missing cover and also serves as the
            // placeholder and error image while Glide loads.
            cover.setBackgroundResource(R.drawable.bg_yellow)
            // Cells are recycled, so the drawable is cleared here or a previous record's cover
            // could remain visible.
            if (record.cover.isNullOrEmpty()) {
                cover.setImageDrawable(null)
            } else {
                // Caches both the original and the transformed image on disk.
                Glide.with(helper.itemView.context)
                    .load(record.cover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(
                        RequestOptions.bitmapTransform(coverLoader)
                            .placeholder(R.drawable.bg_yellow)
                            .error(R.drawable.bg_yellow)
                    )
                    .into(cover)
            }

            // The listener is set on every bind, so it refers to the record currently shown in
            // this recycled cell.
            cover.setOnClickListener {
                if (record.contentId > 0) {
                    PlayActivity.start(record.contentId)
                } else {
                    ToastUtils2.showShort(helper.itemView.context, "暂无可播放影片信息")
                }
            }
        }
    }
}
