/*
 * Supplies a ViewPager with one fixed leading tab followed by one tab per category item, so every
 * later position maps to childTypes at position minus one. Categories are only ever appended, and
 * a null or empty batch is ignored without a refresh.
 */
package cn.zentetra.vod.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 小分类标签页适配器
 * 用于"首页"和具体的分类
 */
public class ChildTabPagerAdapter extends FragmentStatePagerAdapter {
    
    public List<HomeTypeItem> childTypes = new ArrayList<>();
    public String firstTabTitle;

    public ChildTabPagerAdapter(FragmentManager fm, @NonNull String firstTabTitle) {
        super(fm);
        this.firstTabTitle = firstTabTitle;
    }

    /**
     * 添加子分类类型
     */
    public void addChildTypes(List<? extends HomeTypeItem> types) {
        if (types != null && types.size() > 0) {
            this.childTypes.addAll(types);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The extra page is the fixed first tab, so three child types give four pages.
        return childTypes.size() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the fixed tab and has no entry in childTypes, so position 2 reads
        // childTypes index 1.
        if (position == 0) {
            // 第一个标签页：首页推荐
            return HomeFirstChildFragment2.newInstance(position, firstTabTitle);
        } else {
            // 其他标签页：具体分类
            HomeTypeItem extend = childTypes.get(position - 1);
            return HomeOtherChildFragment.newInstance(position, extend);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return firstTabTitle;
        } else {
            HomeTypeItem type = childTypes.get(position - 1);
            return type.getTypeName();
        }
    }
}
