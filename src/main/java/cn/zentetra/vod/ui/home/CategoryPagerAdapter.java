/*
 * Wraps one filtered category result list in a single-page FragmentPagerAdapter. The constructor
 * stores the category id, title and four filter values, and getItem passes them unchanged to
 * RecommendMoreFragment.newInstanceWithFilters.
 */
package cn.zentetra.vod.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.annotation.NonNull;

/**
 * 分类ViewPager适配器
 * 用于显示分类筛选后的结果列表
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {

    public int typeId;
    public String title;
    public String filterYear;
    public String filterType;
    public String filterArea;
    public String filterSort;

    public CategoryPagerAdapter(FragmentManager fm, int typeId, String title) {
        // Short form with no year, type or area filter and the "latest" sort, which are the same
        // defaults the full constructor substitutes for null.
        this(fm, typeId, title, "", "", "", "latest");
    }

    public CategoryPagerAdapter(FragmentManager fm, int typeId, String title,
                              String year, String type, String area, String sort) {
        // With this behavior only the page on screen is moved to the resumed state, and other
        // pages stop at started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.typeId = typeId;
        this.title = title != null ? title : "推荐";
        this.filterYear = year != null ? year : "";
        this.filterType = type != null ? type : "";
        this.filterArea = area != null ? area : "";
        this.filterSort = sort != null ? sort : "latest";
    }

    @Override
    public int getCount() {
        // getItem and getPageTitle ignore position because there is only ever one page.
        return 1;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // 使用 RecommendMoreFragment 来显示分类结果
        // 传递筛选参数
        return RecommendMoreFragment.newInstanceWithFilters(
                typeId,
                title,
                filterYear,
                filterType,
                filterArea,
                filterSort
        );
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title;
    }
}
