/*
 * Rx observer that loads a page of related videos into the fragment's adapter. isRefresh makes it
 * end the pull-to-refresh on both result and error, and append chooses between adding to the list
 * and replacing it. The current video is dropped from each page.
 */
package cn.zentetra.vod.ui.play

import android.widget.Toast
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.VodBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.disposables.Disposable
import observer.BaseObserver

class ListObserver(
    private val isRefresh: Boolean,
    private val fragment: VideoDetailFragment,
    private val append: Boolean
) : BaseObserver<BaseResult<Page<VodBean>>> {
    override fun onSubscribe(d: Disposable) = Unit

    override fun onNext(result: BaseResult<Page<VodBean>>) {
        if (isRefresh) {
            // The refresh is finished before the result is checked, so it also ends on a failed
            // result.
            fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .finishRefresh()
        }
        if (result.isSuccess) {
            // A null data or null list counts as an empty page. The movie itself is not related.
            val items = result.data?.list.orEmpty().filter { it.vodId != fragment.mVodBean.vodId }
            when {
                // Example: a page of 5 that contains the current video leaves 4 items. With append
                // they go after the existing ones; otherwise they replace the list.
                items.isNotEmpty() && append -> VideoDetailFragment.getAdapter(fragment).addData(items)
                items.isNotEmpty() -> VideoDetailFragment.getAdapter(fragment).setNewData(items)
                // An empty page while appending ends load-more as successful. An empty page
                // otherwise only shows the no-recommendations toast.
                items.isEmpty() && append -> {
                    Toast.makeText(fragment.activity, "没有更多数据了", Toast.LENGTH_SHORT).show()
                    fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
                }
                else -> Toast.makeText(fragment.activity, "暂无相关推荐", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(fragment.activity, if (isRefresh) "获取数据失败" else "获取推荐数据失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onError(e: Throwable) {
        if (isRefresh) {
            fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .finishRefresh(false)
        }
        Toast.makeText(fragment.activity, "获取推荐数据失败", Toast.LENGTH_SHORT).show()
    }

    override fun onComplete() = Unit
}
