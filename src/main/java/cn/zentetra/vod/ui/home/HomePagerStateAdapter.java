/*
 * Supplies ViewPager2 pages for the home screen. Position 0 is always the first-child page built
 * from the adapter name, and each later position shows the HomeTypeItem at position - 1. getItemId
 * and containsItem map pages to ids (0 for the first page, the type id for the others), so
 * FragmentStateAdapter can keep or discard fragments as types change. Created fragments are also
 * recorded by position in fragmentCache for getCachedFragment.
 */
package cn.zentetra.vod.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import cn.zentetra.vod.base.BaseItemFragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class HomePagerStateAdapter extends FragmentStateAdapter {

    public List<HomeTypeItem> types = new ArrayList<>();
    public String name;

    public final androidx.collection.SparseArrayCompat<Fragment> fragmentCache = new androidx.collection.SparseArrayCompat<>();

    public HomePagerStateAdapter(@NonNull FragmentActivity fragmentActivity, @NonNull String name) {
        super(fragmentActivity);
        this.name = name;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Id 0 is reserved for the first page, which is always present.
        if (itemId == 0) {
            return true;
        } else {
            for(int i = 0; i < types.size(); ++i) {
                HomeTypeItem type = types.get(i);
                if (type != null && type.getTypeId() == itemId) {
                    return true;
                }
            }

            return false;
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        BaseItemFragment homeChildFragment;
        if (position == 0) {
            homeChildFragment = HomeFirstChildFragment2.newInstance(position, name);
        } else {
            homeChildFragment = HomeOtherChildFragment.newInstance(position, types.get(position - 1));
        }
        // The cache is keyed by position and overwritten when a page is recreated; entries are
        // never removed here.
        fragmentCache.put(position, homeChildFragment);
        return homeChildFragment;
    }

    @Override
    public int getItemCount() {
        return types.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) {
            return 0;
        }
        HomeTypeItem item = null;
        try {
            item = types.get(position - 1);
        } catch (Exception ignored) {
        }
        // A position past the list falls back to the position itself as the id.
        return item != null ? item.getTypeId() : position;
    }

    public void addTypes(List<? extends HomeTypeItem> newtypes) {
        // New types are appended after the existing ones. Null or empty input changes nothing and
        // skips the refresh.
        if (newtypes != null && newtypes.size() > 0) {
            types.addAll(newtypes);
            notifyDataSetChanged();
        }
    }

    @Nullable
    public Fragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }

    @Nullable
    public CharSequence getTitle(int position) {
        if (position == 0) {
            return name;
        }
        HomeTypeItem type = types.get(position - 1);
        return type.getTypeName();
    }
}
