/*
 * Feeds a ViewPager with ranking tabs that are either built on demand from TypeBean entries or
 * taken from a prebuilt fragment list, switched by useFragments. Titles always come from types,
 * and in fragment mode the page count is limited by both lists. getItemPosition returns
 * POSITION_NONE, so each notifyDataSetChanged makes the pager rebuild every page instead of
 * keeping stale fragments.
 */
package cn.zentetra.vod.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.ui.rank.RankTabFragment;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import cn.zentetra.vod.ui.rank.SortCodec;

/**
 * 榜单加载标签页适配器
 *
 * <p>支持两种模式：
 * <ul>
 *   <li>传统模式：仅持有 {@link TypeBean} 列表，由 {@link #getItem(int)} 懒创建 {@link RankTabFragment}。</li>
 *   <li>缓存模式：持有预构建的 {@link Fragment} 列表。</li>
 * </ul>
 */
public class RankTabPagerAdapter extends FragmentStatePagerAdapter {

    public List<TypeBean> types = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();
    public boolean useFragments = false;
    public String sortType = "month";

    public RankTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void replaceTypes(List<TypeBean> types) {
        if (types == null || types.size() <= 0) {
            return;
        }
        this.types.clear();
        this.types.addAll(types);
        this.useFragments = false;
        notifyDataSetChanged();
    }

    /**
     * 使用预构建的 Fragment 列表作为数据源（缓存模式）。
     *
     * @param cachedFragments 已 ready 的缓存 Fragment 列表
     */
    public void replaceFragments(List<Fragment> cachedFragments) {
        if (cachedFragments == null || cachedFragments.isEmpty()) {
            return;
        }
        this.fragments.clear();
        this.fragments.addAll(cachedFragments);
        // Types are not touched here, so with an empty types list the pager shows no pages even
        // though fragments are set.
        this.useFragments = true;
        notifyDataSetChanged();
    }

    /**
     * 同时设置缓存 Fragment 以及它们对应的 typeName。
     */
    public void replaceFragmentsAndTypes(List<Fragment> cachedFragments, List<TypeBean> fallbackTypes) {
        if (cachedFragments == null || cachedFragments.isEmpty()) {
            return;
        }
        if (fallbackTypes == null || fallbackTypes.isEmpty()) {
            return;
        }
        this.fragments.clear();
        this.fragments.addAll(cachedFragments);
        this.types.clear();
        this.types.addAll(fallbackTypes);
        this.useFragments = true;
        notifyDataSetChanged();
    }

    /**
     * The stored code only affects fragments created after this call, since no change is notified.
     */
    public void setSortType(String sortCode) {
        // 统一规范化排序类型
        this.sortType = SortCodec.encode(sortCode);
    }

    public void appendTypes(List<TypeBean> types) {
        if (types == null || types.isEmpty()) {
            return;
        }
        // The list is cleared first, so this replaces rather than extends the types; useFragments
        // keeps its current value.
        this.types.clear();
        this.types.addAll(types);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        if (useFragments) {
            // Five cached fragments with three types give three pages, so getPageTitle never reads
            // past the types list.
            return Math.min(types.size(), fragments.size());
        }
        return types.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (useFragments && fragments.size() > position) {
            return fragments.get(position);
        }
        // Fragment mode falls back here when position is beyond the cached fragments, building a
        // tab with the current sortType.
        TypeBean type = types.get(position);
        return RankTabFragment.newInstanceWithSort(type.getId(), type.getTitle(), 0, sortType);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (types.isEmpty()) {
            return "";
        }
        return types.get(position).getTypeName();
    }
}
