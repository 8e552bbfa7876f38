/*
 * Shows collection items in a two-page ViewPager2 whose tab headers (index 0 and 1) stay in sync
 * with both header clicks and swipes, plus an edit mode with checkboxes, select-all and batch
 * removal. Item data lives in each CollectionPageFragment's adapter; the activity reaches the
 * visible page's adapter through findPageFragment and reads or flips each bean's isSelected flag.
 * Removal sends one request per id in sequence, then leaves edit mode and reloads the visible page
 * from page one. The fields currentTab and page are shared by selectTab and the page-change
 * callback, and both reset page to 1 before posting a reload.
 */
package cn.zentetra.vod.ui.collection

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import api.VodApi
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CollectionBean
import cn.zentetra.vod.ui.login.LoginActivity
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.session.ApiGuard
import app.session.DrawableUtil
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import com.bumptech.glide.load.engine.DiskCacheStrategy
import exception.ApiException
import com.bumptech.glide.request.RequestOptions
import app.net.RequestSubscriber
import com.bumptech.glide.load.MultiTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * 收藏页：上方“电影/专题”两个 Tab 可点击切换
 */
class CollectionActivity : BaseActivity() {

    /**
     * True while the checkbox column and the bottom edit bar are shown; each toggle goes through
     * updateEditMode.
     */
    var editMode = false

    /**
     * Whether the last select-all tap selected every row; updateEditMode sets it back to false.
     */
    private var allSelected = false

    /**
     * Mirrors the ViewPager2 position, and selectTab and onPageSelected compare against it to skip
     * repeated work.
     */
    private var currentTab = 0 // 0 电影, 1 专题

    /**
     * Set back to 1 on every tab change and after removal; selectTab skips reloading only when the
     * same tab is chosen while page is above 1.
     */
    var page = 1
    /**
     * Tries a tag lookup first, then scans every attached fragment for one whose tab_index
     * argument equals position; returns null when that page has not been created yet, so callers
     * must tolerate no fragment.
     */
    private fun findPageFragment(position: Int): CollectionPageFragment? {
        val tag = "android:switcher:${findViewById<ViewPager2>(R.id.vpCollection).id}:$position"
        (supportFragmentManager.findFragmentByTag(tag) as? CollectionPageFragment)?.let { return it }
        return supportFragmentManager.fragments.filterIsInstance<CollectionPageFragment>()
            .firstOrNull { it.arguments?.getInt("tab_index", -1) == position }
    }
    // Adapter（item_collection 布局）
    class CollectionAdapter(var showCheckbox: Boolean = false) :
        BaseQuickAdapter<CollectionBean, BaseViewHolder>(R.layout.item_collection) {
        /**
         * Redraws every row, because the checkbox's visibility is applied in convert.
         */
        fun setCheckboxMode(show: Boolean) {
            showCheckbox = show
            notifyDataSetChanged()
        }
        /**
         * The checkbox background always follows isSelected, but its checked state is only written
         * in edit mode; visibility is set even when bean is null.
         */
        override fun convert(helper: BaseViewHolder, bean: CollectionBean?) {
            if (bean != null) {
                helper.setText(R.id.tvName, bean.item.name)
                val iv = helper.getView<ImageView>(R.id.ivImg)
                val cb = helper.getView<CheckBox>(R.id.cb)
                cb.background = DrawableUtil.getCheckBoxBackground(helper.itemView.context, bean.isSelected)
                if (showCheckbox) helper.setChecked(R.id.cb, bean.isSelected)
                // Centre-crops the cover, then rounds all four corners with radius 20 and margin
                // 0.
                val multi = MultiTransformation(CenterCrop(), RoundedCornersTransformation(20, 0, RoundedCornersTransformation.CornerType.ALL))
                Glide.with(helper.itemView.context)
                    .load(bean.item.cover)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .apply(RequestOptions.bitmapTransform(multi))
                    .into(iv)
            }
            helper.setVisible(R.id.cb, showCheckbox)
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_collection

    override fun initData() {
        super.initData()
        // currentTab starts at 0 and page at 1, so the early return in selectTab does not fire and
        // the first page loads.
        selectTab(0)
    }

    override fun initListener() {
        super.initListener()

        // Toggles between select-all and deselect-all over the visible page's rows only, then
        // refreshes the list and the count label.
        findViewById<TextView>(R.id.tvSelect).setOnClickListener {
            currentAdapter?.let { adapter ->
                if (allSelected) {
                    adapter.data.forEach { it.isSelected = false }
                    allSelected = false
                    findViewById<TextView>(R.id.tvSelect).text = getString(R.string.select_all)
                } else {
                    adapter.data.forEach { it.isSelected = true }
                    allSelected = true
                    findViewById<TextView>(R.id.tvSelect).text = getString(R.string.deselect_all)
                }
                adapter.notifyDataSetChanged()
                updateSelectCount()
            }
        }

        // The count label doubles as the delete button; nothing is asked or sent when no row is
        // selected.
        findViewById<TextView>(R.id.tvSelectCount).setOnClickListener {
            val selectedIds = getSelectedIds()
            if (selectedIds.isEmpty()) {
                ToastUtils2.showShort(this,getString(R.string.no_data_selected))
                return@setOnClickListener
            }

            val dialog = android.app.Dialog(this)
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_confirm, null)
            dialog.setContentView(dialogView)
            dialog.window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                // The dialog takes 85% of the screen width, e.g. 1080 px gives 918 px.
                val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
                setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            dialogView.findViewById<TextView>(R.id.tv_delete_message).text = "是否确认删除选中的收藏？"
            dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
            dialogView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                // deleteSelected re-reads the selection to split it by type; the id string is only
                // used when no topic rows are selected.
                deleteSelected(selectedIds)
                dialog.dismiss()
            }
            dialog.show()
        }

        findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            editMode = !editMode
            updateEditMode()
        }

        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tab_movies).setOnClickListener { selectTab(0) }
        findViewById<TextView>(R.id.tab_topics).setOnClickListener { selectTab(1) }
    }

    private fun selectTab(index: Int) {
        // Re-selecting the current tab at page 1 still reloads it, as initData relies on.
        if (currentTab == index && page > 1) return
        currentTab = index
        page = 1
        updateTabStyles()
        // currentTab is set before this call, so the onPageSelected callback it triggers returns
        // early and does not reload a second time.
        runCatching { findViewById<ViewPager2>(R.id.vpCollection).setCurrentItem(currentTab) }
        // Posted so the reload runs after ViewPager2 has had a chance to attach the page's
        // fragment; if it is still missing, nothing reloads.
        findViewById<ViewPager2>(R.id.vpCollection).post {
            findPageFragment(index)?.reload(reset = true)
        }
        updateEditButtonVisibility()
    }

    /**
     * Hides the edit button when the visible page has no rows or no adapter, and drops out of edit
     * mode in that case so the edit bar cannot stay open on an empty list.
     */
    fun updateEditButtonVisibility() {
        val hasData = currentAdapter?.data?.isNotEmpty() == true
        findViewById<TextView>(R.id.tvEdit).visibility = if (hasData) View.VISIBLE else View.GONE
        if (!hasData && editMode) {
            editMode = false
            updateEditMode()
        }
    }

    /**
     * The active tab gets the app_bt colour, 18sp and bold, the other app_fbt and 16sp; the
     * underline views are wrapped in runCatching.
     */
    private fun updateTabStyles() {
        if (currentTab == 0) {
            findViewById<TextView>(R.id.tab_movies).apply {
                setTextColor(resources.getColor(R.color.app_bt))
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            }
            findViewById<TextView>(R.id.tab_topics).apply {
                setTextColor(resources.getColor(R.color.app_fbt))
                textSize = 16f
                typeface = Typeface.DEFAULT
            }
            runCatching {
                findViewById<View>(R.id.header_underline_movies).visibility = View.VISIBLE
                findViewById<View>(R.id.header_underline_topics).visibility = View.INVISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tab_topics).apply {
                setTextColor(resources.getColor(R.color.app_bt))
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            }
            findViewById<TextView>(R.id.tab_movies).apply {
                setTextColor(resources.getColor(R.color.app_fbt))
                textSize = 16f
                typeface = Typeface.DEFAULT
            }
            runCatching {
                findViewById<View>(R.id.header_underline_movies).visibility = View.INVISIBLE
                findViewById<View>(R.id.header_underline_topics).visibility = View.VISIBLE
            }
        }
    }

    override fun initView() {
        super.initView()
        // Both underlines get the theme colour; updateTabStyles decides which one is visible.
        val selectedUnderline = findViewById<View>(R.id.header_underline_movies)
        selectedUnderline.setBackgroundColor(DrawableUtil.getThemeColor(this))
        val unselectedUnderline = findViewById<View>(R.id.header_underline_topics)
        unselectedUnderline.setBackgroundColor(DrawableUtil.getThemeColor(this))

        // Turns off the view's own saved-state restore, so after recreation the pager starts from
        // what initData selects.
        findViewById<ViewPager2>(R.id.vpCollection).isSaveEnabled = false
        findViewById<ViewPager2>(R.id.vpCollection).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment {
                // The position passed here is the tab index that findPageFragment's fallback
                // matches against the tab_index argument.
                return CollectionPageFragment.Factory.newInstance(position)
            }
        }

        findViewById<ViewPager2>(R.id.vpCollection).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Ignores selections that selectTab already handled, so a header click does not
                // cause a double reload.
                if (currentTab == position) return
                currentTab = position
                page = 1
                updateTabStyles()
                findViewById<ViewPager2>(R.id.vpCollection).post { findPageFragment(position)?.reload(reset = true) }
                updateEditButtonVisibility()
            }
        })
    }

    /**
     * Entering edit mode clears every selection and resets the labels to their initial text;
     * leaving only hides the bar. Either way the checkbox mode is applied to the visible page's
     * adapter alone.
     */
    private fun updateEditMode() {
        if (editMode) {
            findViewById<TextView>(R.id.tvEdit).text = getString(R.string.cancel)
            findViewById<View>(R.id.breakLine).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.rlEdit).visibility = View.VISIBLE

            currentAdapter?.data?.forEach { it.isSelected = false }
            allSelected = false
            findViewById<TextView>(R.id.tvSelect).text = getString(R.string.select_all)
            findViewById<TextView>(R.id.tvSelectCount).text = getString(R.string.delete)
            currentAdapter?.notifyDataSetChanged()
        } else {
            findViewById<TextView>(R.id.tvEdit).text = getString(R.string.edit)
            findViewById<View>(R.id.breakLine).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rlEdit).visibility = View.GONE
        }
        currentAdapter?.setCheckboxMode(editMode)
    }

    fun updateSelectCount() {
        val count = countSelected()
        findViewById<TextView>(R.id.tvSelectCount).text = getString(R.string.delete_count_fmt, count)
    }

    /**
     * Returns 0 when no page fragment or adapter is available.
     */
    private fun countSelected(): Int = currentAdapter?.data?.count { it.isSelected } ?: 0

    private fun getCurrentFragment(): CollectionPageFragment? = findPageFragment(findViewById<ViewPager2>(R.id.vpCollection).currentItem)

    private val currentAdapter: CollectionAdapter?
        get() = getCurrentFragment()?.adapter

    /**
     * Comma-joins the ids of selected rows, e.g. rows with ids 5 and 12 give "5,12"; returns an
     * empty string when there is no adapter.
     */
    private fun getSelectedIds(): String {
        val adapter = currentAdapter ?: return ""
        return adapter.data.filter { it.isSelected }.joinToString(",") { it.item.id.toString() }
    }

    fun currentTabIndex(): Int = currentTab

    /**
     * Only reloads the visible fragment, from the start when reloadToPageOne is true; does nothing
     * if the fragment is not found.
     */
    private fun applyEditModeToCurrent(reloadToPageOne: Boolean = false) {
        val frag = getCurrentFragment() ?: return
        frag.reload(reset = reloadToPageOne)
    }

    /**
     * Tab 0 keeps type 1 rows, tab 1 keeps type 3 rows, and any other index returns the list
     * unchanged.
     */
    private fun filterByTab(dataList: List<CollectionBean>): List<CollectionBean> {
        return when (currentTab) {
            0 -> dataList.filter { it.type == 1 } // 电影 type=1
            1 -> dataList.filter { it.type == 3 } // 专题 type=3
            else -> dataList
        }
    }

    /**
     * Any selected type 3 row sends the whole selection through the batch path; otherwise all ids
     * go through deleteIdsThenReset.
     */
    private fun deleteSelected(ids: String) {
        val adapter = currentAdapter ?: return

        val selectedBeans = adapter.data.filter { it.isSelected }
        val hasTopics = selectedBeans.any { it.type == 3 } // 专题的type=3

        if (hasTopics) {
            deleteSelectedBatch(selectedBeans)
        } else {
            deleteIdsThenReset(ids)
        }
    }

    /**
     * Both branches add to the shared done counter, and onCancelFinished acts only once done
     * reaches total. For example, 2 movies and 1 topic give total 3: the movie chain brings done
     * to 2 and nothing happens, then the topic chain brings it to 3 and the page resets, in
     * whichever order the chains finish.
     */
    private fun deleteSelectedBatch(selectedBeans: List<CollectionBean>) {
        // 分别处理电影（type=1）与专题（type=3）的取消收藏
        val movieIds = selectedBeans.filter { it.type == 1 }.map { it.item.id }.joinToString(",")
        val topicIds = selectedBeans.filter { it.type == 3 }.map { it.item.id }
        
        var done = 0
        val total = selectedBeans.size
        
        if (movieIds.isNotEmpty()) {
            // 处理电影收藏取消
            val movieIdList = movieIds.split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
            
            // When requests are blocked or no id parses to a positive number, the movie count is
            // added immediately without any request.
            if (ApiGuard.isBlocked(RetrofitManager.createJsonService(VodApi::class.java)) || movieIdList.isEmpty()) {
                done += movieIdList.size
                onCancelFinished(done, total)
            } else {
                deleteIds(movieIds) {
                    done += movieIdList.size
                    onCancelFinished(done, total)
                }
            }
        }
        
        if (topicIds.isNotEmpty()) {
            // 处理专题收藏取消
            deleteMoviesByIds(topicIds) {
                done += topicIds.size
                onCancelFinished(done, total)
            }
        }
    }


    /**
     * Sends deleteTopicFavorite for each positive id, one at a time; success and error both
     * advance to the next id, and done runs once at the end, or at once when nothing is valid or
     * the API is blocked.
     */
    private fun deleteMoviesByIds(ids: List<Int>, done: () -> Unit) {
        val valid = ids.filter { it > 0 }
        if (valid.isEmpty()) { done(); return }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) { done(); return }
        // Each call starts the next request only from the previous callback, so only one request
        // is in flight at a time.
        fun deleteNext(index: Int) {
            if (index >= valid.size) { done(); return }
            RequestSubscriber.subscribeForActivity(this, api.deleteTopicFavorite(valid[index]), object : ApiCallback<Any?>() {
                override fun onError(e: ApiException) { deleteNext(index + 1) }
                override fun onSuccess(data: Any?) { deleteNext(index + 1) }
            })
        }
        deleteNext(0)
    }

    /**
     * After every movie request settles, shows the success toast, leaves edit mode and reloads the
     * visible page from page one; the toast is shown even if some requests failed.
     */
    private fun deleteIdsThenReset(ids: String) {
        deleteIds(ids) {
            ToastUtils2.showShort(this,getString(R.string.cancel_success))
            editMode = false
            updateEditMode()
            page = 1
            applyEditModeToCurrent(reloadToPageOne = true)
            updateEditButtonVisibility()
        }
    }

    /**
     * Calls that arrive before done reaches total do nothing, so the reset happens only once.
     */
    private fun onCancelFinished(done: Int, total: Int) {
        if (done >= total) {
            ToastUtils2.showShort(this, getString(R.string.cancel_success))
            editMode = false
            updateEditMode()
            page = 1
            applyEditModeToCurrent(reloadToPageOne = true)
            updateEditButtonVisibility()
        }
    }

    /**
     * Parses the id string leniently: "5, x,12,-1" becomes [5, 12]. It then sends
     * deleteMovieFavorite for each id in turn, with the same continue-on-error sequencing as
     * deleteMoviesByIds.
     */
    private fun deleteIds(ids: String, done: () -> Unit) {
        val all = ids.split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
        if (all.isEmpty()) { done(); return }
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) { done(); return }

        fun deleteNext(index: Int) {
            if (index >= all.size) { done(); return }
            RequestSubscriber.subscribeForActivity(this, api.deleteMovieFavorite(all[index]), object : ApiCallback<Any?>() {
                override fun onError(e: ApiException) { deleteNext(index + 1) }
                override fun onSuccess(data: Any?) { deleteNext(index + 1) }
            })
        }
        deleteNext(0)
    }

    companion object CollectionLauncher {
        /**
         * Opens this screen only when a user session exists; otherwise sends the user to the login
         * screen.
         */
        fun startCollection() {
            if (UserSession.hasSession()) {
                ActivityUtils.startActivity(CollectionActivity::class.java)
            }else{
                ActivityUtils.startActivity(LoginActivity::class.java)
            }
        }
    }
}
