/*
 * Shows one rank tab: a list of videos for a parent type and a child category, fetched with
 * VodApi.listMoviesSorted and shown in a RecyclerView. newInstance stores the two ids as
 * arguments, onCreate reads them back, and onCreateView builds the views and starts the first
 * load; pull-to-refresh repeats the same load. vodList is shared with the adapter, so each
 * successful load replaces its contents in place and then notifies the adapter. The active request
 * is held in disposable, replaced on each new load and disposed when the view is destroyed.
 */
package cn.zentetra.vod.ui.rank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.session.ApiGuard;
import app.session.ServiceLocator;

import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;
import cn.zentetra.vod.ui.play.PlayActivity;

import app.ui.SeekRankAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.List;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class TypeTabFragment extends Fragment {

    public static final String I = "parent_type_category_id";
    public static final String J = "child_category_id";
    /**
     * Sent as a string next to "1" in the request built by loadData.
     */
    public static final int K = 20;

    public RecyclerView recyclerView;
    public SeekRankAdapter adapter;

    public View emptyView;
    public TextView emptyText;
    public SmartRefreshLayout refreshLayout;
    public Disposable disposable;

    public int parentTypeId;
    public int childCategoryId;

    /**
     * Same instance the adapter was built with, so loads change it in place and must call
     * notifyDataSetChanged afterwards.
     */
    public final List<VodBean> vodList = new ArrayList<>();

    public static TypeTabFragment newInstance(int parentTypeId, int childCategoryId) {
        TypeTabFragment fragment = new TypeTabFragment();
        Bundle args = new Bundle();
        args.putInt(I, parentTypeId);
        args.putInt(J, childCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay 0, and a missing key also reads as 0.
        if (getArguments() != null) {
            parentTypeId = getArguments().getInt(I, 0);
            childCategoryId = getArguments().getInt(J, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_tab, container, false);
        initViews(view);
        // Runs each time the view is created, so a recreated view fetches the list again.
        loadData();
        return view;
    }

    public final void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_rank_list);
        refreshLayout = view.findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout);
        emptyView = view.findViewById(R.id.layoutEmptyState);
        emptyText = emptyView.findViewById(R.id.tvEmptyText);
        emptyText.setText("暂无记录");

        // Only pull-to-refresh is enabled; the list is a single request with no load-more.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                loadData();
            }
        });

        adapter = new SeekRankAdapter(requireContext(), vodList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The bounds check guards against a click on a row that is no longer in vodList
                // after a reload.
                if (position >= 0 && position < vodList.size()) {
                    PlayActivity.start((Vod) vodList.get(position));
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called from onCreateView and from the refresh listener, so initViews must have run first;
     * every path ends the refresh indicator.
     */
    public void loadData() {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // With the service blocked no request is made, and the current list stays as it is.
        if (ApiGuard.isBlocked(api)) {
            refreshLayout.finishRefresh();
            return;
        }
        api.listMoviesSorted(
                        "latest",
                        String.valueOf(parentTypeId),
                        "1",
                        String.valueOf(K),
                        childCategoryId
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {

                    @Override
                    public void onNext(PageResult<VodBean> response) {
                        // A failed response shows the empty view but leaves vodList and the
                        // adapter untouched.
                        if (response == null || !response.isSuccess()) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            refreshLayout.finishRefresh();
                            return;
                        }
                        List<VodBean> list = response.getData().getList();
                        // A null list is handled like a failure, while an empty list clears
                        // vodList and shows the empty view.
                        if (list == null) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            vodList.clear();
                            vodList.addAll(list);
                            adapter.notifyDataSetChanged();
                            if (vodList.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // Scrolls back to the top so a refreshed list starts at its first
                                // item.
                                recyclerView.scrollToPosition(0);
                            }
                        }
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only end the refresh; the views keep whatever they last showed.
                        e.printStackTrace();
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        // onNext already ends the refresh; calling finishRefresh here also covers
                        // a stream that completes without emitting.
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Only the newest request is kept, so a refresh started mid-load disposes
                        // the earlier one.
                        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
                        disposable = d;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callbacks touch views that no longer exist after this point, so the request is
        // disposed here.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

}
