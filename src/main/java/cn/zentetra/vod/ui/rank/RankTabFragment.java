/*
 * Shows one page of the ranking screen: up to PAGE_SIZE titles for one category, requested as page
 * "1" under a sort key. The factory methods put the type id, name, child category id and
 * normalized sort into the arguments. onCreate reads them back, and onCreateView binds the views
 * and starts the first load. Pull-to-refresh and changeSort both call loadData again with the
 * current fields. Each result refills the item list shared with the SeekRankAdapter and switches
 * between the list and the empty view; tapping a row opens PlayActivity for that entry.
 */
package cn.zentetra.vod.ui.rank;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.VodApi;

import app.session.ApiGuard;
import app.session.RetrofitManager;
import app.ui.SeekRankAdapter;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;
import cn.zentetra.vod.ui.play.PlayActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.List;


import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class RankTabFragment extends Fragment {
    public static final String TAG = "RankTabFragment";

    public static final String KEY_TYPE_ID = "type_id";
    public static final String KEY_TYPE_NAME = "type_name";
    public static final String KEY_CHILD_CATEGORY_ID = "child_category_id";
    public static final String KEY_SORT_TYPE = "sort_type";
    /**
     * Sent as the page-size argument, as the string "20".
     */
    public static final int PAGE_SIZE = 20;

    public int typeId;
    public String typeName;
    public int childCategoryId;
    public String sortType = "month";

    public RecyclerView recyclerView;
    public SmartRefreshLayout refreshLayout;
    public SeekRankAdapter adapter;
    public View emptyView;
    public TextView emptyText;
    public Disposable disposable;

    /**
     * Final and refilled in place, so the list handed to the adapter stays the one that gets
     * updated.
     */
    public final List<VodBean> items = new ArrayList<>();

    /**
     * Both shortcuts use child category 0 and the "month" sort.
     */
    public static RankTabFragment newInstance(int typeId, String typeName) {
        return newInstanceWithSort(typeId, typeName, 0, "month");
    }

    public static RankTabFragment newInstanceWithChild(int typeId, String typeName, int childCategoryId) {
        return newInstanceWithSort(typeId, typeName, childCategoryId, "month");
    }

    public static RankTabFragment newInstanceWithSort(int typeId, String typeName, int childCategoryId, String sortType) {
        RankTabFragment fragment = new RankTabFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE_ID, typeId);
        args.putString(KEY_TYPE_NAME, typeName);
        args.putInt(KEY_CHILD_CATEGORY_ID, childCategoryId);
        // The sort is normalized through SortCodec before it is stored in the arguments.
        args.putString(KEY_SORT_TYPE, SortCodec.normalize(sortType));
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_tab, container, false);
        bindViews(view);
        loadData();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            typeId = getArguments().getInt(KEY_TYPE_ID);
            typeName = getArguments().getString(KEY_TYPE_NAME);
            childCategoryId = getArguments().getInt(KEY_CHILD_CATEGORY_ID, 0);
            sortType = getArguments().getString(KEY_SORT_TYPE, "month");
        }
    }

    /**
     * The empty-state layout must contain tvEmptyText. Load-more is switched off, so only a
     * pull-down refresh reloads the list.
     */
    public final void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_rank_list);
        refreshLayout = view.findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout);
        emptyView = view.findViewById(R.id.layoutEmptyState);
        emptyText = emptyView.findViewById(R.id.tvEmptyText);

        emptyText.setText("暂无记录");

        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData();
            }
        });

        adapter = new SeekRankAdapter(requireContext(), items);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Checks the position against the current list before indexing it.
                if (position >= 0 && position < items.size()) {
                    Vod vod = items.get(position);
                    PlayActivity.start(vod);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * If the service is unavailable, only the refresh spinner is stopped and the current list
     * stays. Otherwise the normalized sort, type id and child category are sent with page "1" and
     * PAGE_SIZE.
     */
    public void loadData() {
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            refreshLayout.finishRefresh();
            return;
        }
        String requestSort = SortCodec.normalize(sortType);
        Log.d(TAG, "loadData typeId=" + typeId + ", typeName=" + typeName + ", sort=" + requestSort);
        vodApi.listMoviesSorted(
                requestSort,
                String.valueOf(typeId),
                "1",
                String.valueOf(PAGE_SIZE),
                childCategoryId
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Drops an earlier request still in flight, so a quick refresh or sort
                        // change can't let the older response overwrite the list.
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                        disposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        // A failed response shows the empty view but leaves the previous items in
                        // the adapter.
                        if (result == null || !result.isSuccess()) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else if (result.getData().getList() != null) {
                            List<VodBean> data = result.getData().getList();
                            // The list is replaced in full, then the view scrolls to the top so
                            // the new ranking starts at its first entry.
                            items.clear();
                            items.addAll(data);
                            adapter.notifyDataSetChanged();
                            if (items.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                recyclerView.scrollToPosition(0);
                            }
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        // The spinner is stopped in onNext, onError and onComplete, so every
                        // ending of the request clears it.
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors that get past retryWhen are only logged; the list and the empty
                        // view keep their last state.
                        Log.e(TAG, "loadData error typeId=" + typeId, e);
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        refreshLayout.finishRefresh();
                    }
                });
    }

    /**
     * Called by RankListActivity for each page it finds, and reloads at once with the new sort.
     */
    public void changeSort(String newSort) {
        sortType = SortCodec.normalize(newSort);
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes the request so that no response handler touches the views of a destroyed view
        // hierarchy.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }
}
