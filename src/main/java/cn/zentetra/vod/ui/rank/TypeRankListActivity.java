/*
 * Shows a ranking screen whose tabs come from the child categories of one category. start passes
 * typeId and typeName as extras. initView reads them, sets the title and creates the pager
 * adapter. loadRanks then fetches all categories, keeps the children whose parentId equals typeId,
 * and fills rankList with a "全部" tab plus up to ten child tabs. Every outcome, failures included,
 * ends in refreshTabs, which hands rankList to the adapter and rebuilds the TabLayout;
 * requestDisposable (category fetch) and sortDisposable (follow-up load) are replaced on restart
 * and disposed in onDestroy.
 */
package cn.zentetra.vod.ui.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.session.ApiGuard;
import app.session.ServiceLocator;

import api.CategoryApi;
import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.ui.home.HomeDataLoader;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class TypeRankListActivity extends BaseActivity {

	public RelativeLayout backLayout;
	public TextView titleView;
	public TabLayout tabLayout;
	public ViewPager viewPager;
	public TabPagerAdapter pagerAdapter;

	/**
	 * Category whose children become tabs; it is 0 when the extra is missing, and loadRanks treats
	 * any value of 0 or below as no type.
	 */
	public int typeId;
	public String typeName;
	public Disposable sortDisposable;
	public Disposable requestDisposable;

	/**
	 * Tab models handed to the adapter; every load rebuilds it from scratch, and whenever it is
	 * non-empty the "全部" tab sits at index 0.
	 */
	public List<Top10RankBean> rankList = new ArrayList<>();

	private void onBackClicked(View view) {
		back();
	}

	/**
	 * The extra keys here must match the ones read in initView; the new screen slides in from the
	 * right while the current one uses R.anim.no_anim.
	 */
	public static void start(Context context , int typeId, String typeName) {
		Intent intent = new Intent(context, TypeRankListActivity.class);
		intent.putExtra("typeId", typeId);
		intent.putExtra("typeName", typeName);
		ActivityUtils.startActivity(intent, R.anim.slide_in_right , R.anim.no_anim);
	}

	@Override
	public int getLayoutResID() {
		return R.layout.activity_rank_list;
	}

	@Override
	public void initData() {
		super.initData();
		loadRanks();
	}

	@Override
	public void initView() {
		super.initView();
		bindViews();

		// A missing typeId reads as 0, which sends loadRanks down its single-tab path.
		typeId = getIntent().getIntExtra("typeId", 0);
		typeName = getIntent().getStringExtra("typeName");
		if (typeName != null && !typeName.isEmpty()) {
			titleView.setText(typeName);
		} else {
			titleView.setText("Rank");
		}

		if (backLayout != null) {
			backLayout.setOnClickListener(this::onBackClicked);
		}
		// Hide the sort filter
		View tvSort = findViewById(R.id.tv_sort_filter);
		if (tvSort != null) tvSort.setVisibility(View.GONE);

		// Created here because refreshTabs calls pagerAdapter.setItems, so loadRanks needs
		// initView to have run first.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), true);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setSelectedTabIndicatorHeight(0);
		tabLayout.setPadding(0,8,0,8);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
	}

	public final void bindViews(){
		backLayout = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
		titleView = findViewById(R.id.tv_screen_title);
		tabLayout = findViewById(R.id.rank_tab_layout);
		viewPager = findViewById(R.id.rank_view_pager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
	}

	/**
	 * Needs typeId and pagerAdapter from initView. The no-type case returns early; otherwise a
	 * category request runs, and every response, error or blocked service ends in a tab rebuild.
	 */
	public final void loadRanks() {
		rankList.clear();

		// No type given: show a single "全部" tab
		if (typeId <= 0) {
			// Unlike showAllTab, this tab carries 0 rather than typeId as its second argument; for
			// example, typeId -1 still yields a tab with 0.
			Top10RankBean all = new Top10RankBean("全部", 0 , new ArrayList<>());
			all.setChildCategoryId(0);
			rankList.add(all);
			refreshTabs();
			return;
		}

		CategoryApi api = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
		// With the service blocked no request is made, and only the "全部" tab is shown.
		if (ApiGuard.isBlocked(api)) {
			showAllTab();
			return;
		}
		api.getCategories()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.onTerminateDetach()
				.retryWhen(new RetryWithDelay(3L, 3))
				.subscribe(new Observer<PageResult<TypeBean>>() {
					@Override
					public void onNext(PageResult<TypeBean> response) {
						if (response == null || !response.isSuccess()) {
							showAllTab();
							return;
						}

						List<TypeBean> all = response.getData().getList();
						if (all == null || all.isEmpty()) {
							showAllTab();
							return;
						}

						// Reset list and add "全部"
						rankList.clear();
						Top10RankBean allTab = new Top10RankBean("全部", typeId , new ArrayList<>());
						allTab.setChildCategoryId(0);
						rankList.add(allTab);

						// Filter children by parentId == typeId
						List<TypeBean> children = new ArrayList<>();
						for (TypeBean c : all) {
							if (c != null && c.getParentId() == typeId) children.add(c);
						}

						// Sorts ascending by sort value. Collections.sort is stable, so children
						// with equal values keep the server's order, and Integer.compare avoids
						// the overflow a subtraction could cause.
						Collections.sort(children, new Comparator<TypeBean>() {
							@Override
							public int compare(TypeBean o1, TypeBean o2) {
								int s1 = o1.getSort();
								int s2 = o2.getSort();
								return Integer.compare(s1, s2);
							}
						});

						// Keeps only the first ten after sorting: 14 matching children give 10
						// child tabs plus "全部", 11 tabs in all.
						List<TypeBean> limited = new ArrayList<>();
						for (TypeBean c : children) {
							if (limited.size() >= 10) break;
							limited.add(c);
						}

						// Add each child as a tab (initial with empty items)
						Top10RankBean allTabRef = rankList.get(0);
						// allTabRef is captured before any later clear, so each rebuild below can
						// put the same "全部" instance back first.
						VodApi vodApi = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
						// With the vod service blocked, the child tabs are built straight from
						// limited and the follow-up load is skipped.
						if (ApiGuard.isBlocked(vodApi)) {
							rankList.clear();
							rankList.add(allTabRef);
							for (TypeBean c : limited) {
								Top10RankBean tab = new Top10RankBean(c.getName(), typeId , new ArrayList<>());
								tab.setChildCategoryId(c.getId());
								rankList.add(tab);
							}
							refreshTabs();
							return;
						}
						// Drops an earlier follow-up load so its late result cannot overwrite the
						// tabs from this one.
						if (sortDisposable != null && !sortDisposable.isDisposed()) sortDisposable.dispose();
						// Both callbacks run on the main thread and rebuild rankList; success uses
						// the list the loader returns, while failure falls back to limited.
						sortDisposable = HomeDataLoader.loadChildTypes(vodApi, typeId, limited)
								.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
								.subscribe(
										list -> onRanksLoaded(allTabRef, list),
										err -> onRanksLoadFailed(allTabRef, limited, err));
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						showAllTab();
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onSubscribe(Disposable d) {
						// Only the latest category request is kept; a still-running earlier one is
						// disposed.
						if (requestDisposable != null && !requestDisposable.isDisposed()) requestDisposable.dispose();
						requestDisposable = d;
					}
				});
	}

	/**
	 * Builds one tab per returned type, each tagged with typeId and the child's id, after the
	 * shared "全部" tab.
	 */
	private void onRanksLoaded(Top10RankBean allTab, List<TypeBean> list) throws Exception {
		rankList.clear();
		rankList.add(allTab);
		for (TypeBean c : list) {
			Top10RankBean tab = new Top10RankBean(c.getName(), typeId , new ArrayList<>());
			tab.setChildCategoryId(c.getId());
			rankList.add(tab);
		}
		refreshTabs();
	}

	private void onRanksLoadFailed(Top10RankBean allTab, List<TypeBean> children, Throwable err) throws Exception {
		err.printStackTrace();
		// Still show tabs for each type, just without rank items
		rankList.clear();
		rankList.add(allTab);
		for (TypeBean c : children) {
			Top10RankBean tab = new Top10RankBean(c.getName(), typeId , new ArrayList<>());
			tab.setChildCategoryId(c.getId());
			rankList.add(tab);
		}
		refreshTabs();
	}

	/**
	 * Fallback for a failed, empty or blocked request: one "全部" tab carrying typeId and child id
	 * 0.
	 */
	public final void showAllTab() {
		rankList.clear();
		Top10RankBean all = new Top10RankBean("全部", typeId , new ArrayList<>());
		all.setChildCategoryId(0);
		rankList.add(all);
		refreshTabs();
	}

	/**
	 * setupWithViewPager is called again so the TabLayout rebuilds its tabs from the adapter's new
	 * items; mode and gravity are then set again.
	 */
	public final void refreshTabs() {
		pagerAdapter.setItems(rankList);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		// Default selection
		if (!rankList.isEmpty()) viewPager.setCurrentItem(0);
	}

	public final void back() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing keeps either pending load from calling refreshTabs after the activity is
		// destroyed.
		if (sortDisposable != null && !sortDisposable.isDisposed()) {
			sortDisposable.dispose();
			sortDisposable = null;
		}
		if (requestDisposable != null && !requestDisposable.isDisposed()) {
			requestDisposable.dispose();
			requestDisposable = null;
		}
	}

}
