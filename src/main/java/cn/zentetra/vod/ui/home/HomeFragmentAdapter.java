/*
 * Backs a ViewPager2 with a caller-supplied list of ready-made fragments and a parallel list of
 * TypeBean titles. Item ids are the identity hash of each fragment instance, and containsItem
 * scans the current list with the same key, so after setFragments the adapter can tell which
 * previously shown fragments are gone.
 */
package cn.zentetra.vod.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import cn.zentetra.vod.bean.TypeBean;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：首页顶部的fragment的页面适配器的实现类
 */
public class HomeFragmentAdapter extends FragmentStateAdapter {
    public List<Fragment> fragments = new ArrayList<>();
    public List<TypeBean> titles = new ArrayList<>();

    public HomeFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public HomeFragmentAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public HomeFragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {

        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // Replacing the list with new fragment objects yields new ids, so pages built from the old
        // objects are discarded rather than reused.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Fragment f : fragments) {
            if (System.identityHashCode(f) == itemId) {
                return true;
            }
        }
        return false;
    }

    public String getTitle(int position){
        // Positions past the end of titles yield an empty string, so titles may be shorter than
        // fragments.
        if (titles != null && position < titles.size()) {
            return titles.get(position).getTitle();
        }
        return "";
    }

    public List<TypeBean> getTitles() {
        return titles;
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    public void setTitles(List<TypeBean> titles) {
        // No change notification is sent here.
        this.titles = titles;
    }
}
