/*
 * Pages over a list of TypeBean categories with a FragmentPagerAdapter, creating one
 * LatestMoviesFragment per category and titling each tab with its display name or name. setTypes
 * replaces the list. Because getItemPosition always answers POSITION_NONE, every refresh makes the
 * pager rebuild its pages, and the main/sub id pair from getItemId lets the fragment manager tell
 * categories apart.
 */
package cn.zentetra.vod.ui.home;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.zentetra.vod.bean.TypeBean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TypePagerAdapter extends FragmentPagerAdapter {
    public List<TypeBean> typeList = new ArrayList<>();
    public boolean fromOtherTab = false; // 标记是否从其他子Tab调用

    public TypePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public TypePagerAdapter(@NonNull FragmentManager fm, boolean fromOtherTab) {
        super(fm);
        this.fromOtherTab = fromOtherTab;
    }

    public void setTypes(List<TypeBean> types) {
        // A null list is ignored, while an empty list clears all pages.
        if (types != null) {
            typeList.clear();
            typeList.addAll(types);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return typeList.size();
    }

    @Override
    public long getItemId(int position) {
        TypeBean typeBean = typeList.get(position);
        // The main type id fills the high 32 bits and the sub type id the low 32, masked so a
        // negative sub id cannot spill into the high bits. For example, main 3 and sub 5 give
        // 12884901893.
        return ((long) typeBean.getMainTypeId() << 32) | (typeBean.getSubTypeId() & 0xffffffffL);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        TypeBean typeBean = typeList.get(position);
        String categoryName = typeBean.getName();
        int categoryId = typeBean.getSubTypeId(); // 子分类ID
        int parentId = typeBean.getMainTypeId(); // 父级分类ID
        // 如果子分类ID <= 0，则使用父级分类ID作为 categoryId
        int finalCategoryId = categoryId > 0 ? categoryId : parentId;
        
        // 为子Tab页面创建新实例的LatestMoviesFragment
        return LatestMoviesFragment.newInstance(
                finalCategoryId,
                categoryId <= 0 ? 0 : parentId, // parentCategoryId (父级分类ID)
                categoryName,
                (typeBean.getDisplayName() != null && !TextUtils.isEmpty(typeBean.getDisplayName()))
                        ? typeBean.getDisplayName()
                        : ""
        );
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < typeList.size()) {
            TypeBean typeBean = typeList.get(position);
            // 优先显示展示名，如果没有则显示名称
            return (typeBean.getDisplayName() != null && !TextUtils.isEmpty(typeBean.getDisplayName()))
                    ? typeBean.getDisplayName()
                    : typeBean.getName();
        }
        return "";
    }
}
