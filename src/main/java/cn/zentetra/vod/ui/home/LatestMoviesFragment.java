/*
 * Shows a three-column grid of videos for the category pair given in the fragment arguments,
 * loaded from the VodApi "latest" listing in pages of 18. Pull-to-refresh resets to page 1 and
 * replaces the grid once data arrives, while load-more raises the page and appends. The fields
 * `page`, `isLoading` and `items` are shared by every request: `isLoading` makes new calls return
 * at once while a load runs, and `restorePage` puts `page` back when a request fails. The adapter
 * holds the `items` list, which is changed in place. Tapping a cell whose tag is a VodBean opens
 * playback.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.session.ApiGuard;
import app.session.CustomItemAnimator;
import app.session.RetrofitManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseItemFragment;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.PlayActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.List;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import me.drakeet.multitype.MultiTypeAdapter;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * LatestMoviesFragment - 最新电影页面
 */
public class LatestMoviesFragment extends BaseItemFragment<String> {

    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    public static final String KEY_PARENT_TYPE_CATEGORY_ID = "parent_type_category_id";
    public static final String KEY_CHILD_CATEGORY_ID = "child_category_id";
    public static final String KEY_TYPE_NAME = "type_name";
    public static final String KEY_SUB_CLASS = "sub_class";

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public MultiTypeAdapter adapter;

    /**
     * Handed to the adapter once in showItems; onNext clears or appends to this same list and then
     * calls notifyDataSetChanged.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Subscription of the latest request, replaced in onSubscribe and disposed in onDestroyView.
     */
    public Disposable disposable;

    // 参数
    public int parentTypeCategoryId = 0;
    public int childCategoryId = 0;
    public String typeName = "";
    public String subClass = "";

    // 分页
    public int page = 1;
    /**
     * Set at the start of loadData and cleared in onComplete, onError or the invalid-service
     * branch; while true, loadData and loadNextPage return without doing anything.
     */
    public boolean isLoading = false;
    /**
     * Page saved by refresh so that a failed refresh can go back to it: on page 4, refresh sets
     * page 1, and a failure restores 4.
     */
    private int pageBeforeRefresh = 1;

    /**
     * 创建新实例
     */
    public static LatestMoviesFragment newInstance(int parentTypeCategoryId, int childCategoryId, String typeName, String subClass) {
        // Values go into the arguments Bundle rather than fields so that they are read again in
        // onViewCreated.
        LatestMoviesFragment fragment = new LatestMoviesFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PARENT_TYPE_CATEGORY_ID, parentTypeCategoryId);
        args.putInt(KEY_CHILD_CATEGORY_ID, childCategoryId);
        args.putString(KEY_TYPE_NAME, typeName);
        args.putString(KEY_SUB_CLASS, subClass);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_latest_movies;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the pending request so its callbacks no longer reach views that are gone;
        // isLoading is reset so a new view can start loading.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        isLoading = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before initRecyclerView uses them.
        bindViews(view);

        // 获取参数
        Bundle args = getArguments();
        // Without arguments the ids stay 0 and the strings empty.
        if (args != null) {
            parentTypeCategoryId = args.getInt(KEY_PARENT_TYPE_CATEGORY_ID, 0);
            childCategoryId = args.getInt(KEY_CHILD_CATEGORY_ID, 0);
            typeName = args.getString(KEY_TYPE_NAME, "");
            subClass = args.getString(KEY_SUB_CLASS, "");
        }

        // Must come before showItems, which uses the adapter built here.
        initRecyclerView();
        showItems();
    }

    public final void bindViews(@NonNull View view) {
        refreshLayout = view.findViewById(R.id.srl_latest_movies);
        recyclerView = view.findViewById(R.id.rv_latest_movies);
    }

    public final void initRecyclerView() {
        // 初始化 Adapter
        adapter = new MultiTypeAdapter();
        // Only VodBean items have a binder; clicks go to onItemClick.
        adapter.register(VodBean.class, new LatestMovieGridBinder(v -> onItemClick(v)));

        // 使用GridLayoutManager实现三列一组滚动
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        
        // 添加间距装饰器
        // 在getDimensionPixelSize中已经转换为px，无需再次调用dp转换
        int spacingInPx = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing_small);
        // includeEdge false selects the branch with no outer margins.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacingInPx, false));
        
        // 禁用 RecyclerView 的变更动画
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        
        // 使用自定义的 ItemAnimator
        recyclerView.setItemAnimator(new CustomItemAnimator());
        
        // Tells RecyclerView its own size does not change with adapter content.
        recyclerView.setHasFixedSize(true);
        
        // 初始化 SmartRefreshLayout
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refresh();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadNextPage();
            }
        });
    }

    public final void showItems() {
        // Binds the still-empty list, then refresh starts the first load.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        refresh();
    }

    public final void refresh() {
        // Saves the page before it is forced to 1 so restorePage can undo it.
        pageBeforeRefresh = page;
        page = 1;
        loadData(true);
    }

    public final void loadNextPage() {
        // Checked before the increment so page is not raised while another request runs.
        if (isLoading) return;
        page++;
        loadData(false);
    }

    /**
     * With clear it returns to the page saved by refresh; otherwise it undoes loadNextPage's
     * increment, e.g. a failed load of page 3 leaves page at 2.
     */
    private void restorePage(boolean clear) {
        if (clear) {
            page = pageBeforeRefresh;
        } else {
            page--;
        }
    }

    public final void loadData(boolean clear){
        if (isLoading) return;
        isLoading = true;
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // If the service is reported invalid, no request is made: the flag is released, page
        // rolled back and the indicator ended as failed.
        if (ApiGuard.isInvalid(vodApi)) {
            isLoading = false;
            restorePage(clear);
            if (clear) {
                refreshLayout.finishRefresh(false);
            } else {
                refreshLayout.finishLoadMore(false);
            }
            return;
        }
        // Runs the call on the io scheduler and delivers results on the main thread; retries from
        // RetryWithDelay come before onError is reached.
        vodApi.listMoviesByCategory(parentTypeCategoryId, childCategoryId, page,18,"latest")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L,3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes any earlier subscription before keeping the new one, so only
                        // the newest request is held.
                        if(LatestMoviesFragment.this.disposable != null && !LatestMoviesFragment.this.disposable.isDisposed()){
                            LatestMoviesFragment.this.disposable.dispose();
                            LatestMoviesFragment.this.disposable = null;
                        }
                        LatestMoviesFragment.this.disposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> vodBeans) {
                        if (vodBeans != null && vodBeans.isSuccess()) {
                            List<VodBean> list = vodBeans.getData().getList();
                            if (list != null && !list.isEmpty()) {
                                // Items are cleared only when the new list is non-empty, so on
                                // refresh the old grid stays until data arrives.
                                if (clear) {
                                    items.clear();
                                }
                                items.addAll(list);
                                adapter.notifyDataSetChanged();
                                int total = vodBeans.getData().getTotal();
                                int limit = vodBeans.getData().getLimit();
                                // Pages needed for the total: total 40, limit 18 gives 40/18 =
                                // 2.22, rounded up to 3, so on page 3 no more data is flagged.
                                int pageCount = (int) Math.ceil((double) total / limit);
                                refreshLayout.setNoMoreData(page >= pageCount);
                            } else {
                                // An empty page 1 empties the grid; an empty later page keeps the
                                // items and does not roll back page.
                                if(page == 1){
                                    ToastUtils.showShort("暂无数据");
                                    items.clear();
                                    adapter.notifyDataSetChanged();
                                }else{
                                    ToastUtils.showShort("没有更多数据了");
                                }

                                refreshLayout.setNoMoreData(true);
                            }
                        } else {
                            // A failed response rolls back page and ends the indicator as failed;
                            // isLoading is cleared later in onComplete.
                            ToastUtils.showShort("获取数据失败");
                            restorePage(clear);
                            if (clear) {
                                refreshLayout.finishRefresh(false);
                            } else {
                                refreshLayout.finishLoadMore(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // After onError no onComplete follows, so this handler must clear
                        // isLoading itself.
                        throwable.printStackTrace();
                        ToastUtils.showShort("获取数据失败: " + throwable.getMessage());
                        restorePage(clear);
                        if (clear) {
                            refreshLayout.finishRefresh(false);
                        } else {
                            refreshLayout.finishLoadMore(false);
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onComplete() {
                         // Ends the indicator as a success and lets the next request start.
                         if (clear) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadMore();
                        }
                        isLoading = false;
                    }
                });
    }

    /**
     * Acts only when the view's tag is a VodBean; other tags are ignored.
     */
    public static void onItemClick(View v){
        if (v.getTag() instanceof VodBean) {
            VodBean vodBean = (VodBean) v.getTag();
            PlayActivity.start(vodBean);
        }
    }
    
    /**
     * GridView 间距装饰器，为每个 item 添加水平和垂直间距
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spanCount;
        public int spacing;
        public boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Splits the spacing between neighbouring columns so each gap between columns equals
         * spacing while every cell gets the same total width.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            if (includeEdge) {
                // With spacing 12 and 3 spans: column 0 gets left 12, right 4; column 1 left 8,
                // right 8; column 2 left 4, right 12, so outer edges and inner gaps are all 12.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // With spacing 12 and 3 spans: column 0 gets left 0, right 8; column 1 left 4,
                // right 4; column 2 left 8, right 0, so inner gaps are 12 and outer edges 0.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                
                // 减小item之间的间距
                if (position < spanCount) {
                    // The first row is moved up by 5 px; later rows get no top or bottom offset,
                    // so rows have no added vertical gap.
                    outRect.top = -5;  // 头部间距
                } else {
                    outRect.top = 0;
                }
                outRect.bottom = 0; // 尾部间距设为0
            }
        }
    }
}
