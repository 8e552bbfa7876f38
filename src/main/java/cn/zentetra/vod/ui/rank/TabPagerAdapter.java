package cn.zentetra.vod.ui.rank;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.zentetra.vod.bean.Top10RankBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per rank tab. On the rank screen each page is a RankTabFragment sorted by the current
 * sort; on a type's rank screen (typePages) each page is a TypeTabFragment of one child category.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Top10RankBean> items = new ArrayList<>();
    private final boolean typePages;
    private String sortType = "month";

    public TabPagerAdapter(FragmentManager fm) {
        this(fm, false);
    }

    public TabPagerAdapter(FragmentManager fm, boolean typePages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.typePages = typePages;
    }

    /** Pages created after this call get the new sort. */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public void setItems(List<Top10RankBean> ranks) {
        items.clear();
        if (ranks != null) {
            items.addAll(ranks);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Top10RankBean rank = items.get(position);
        if (typePages) {
            return TypeTabFragment.newInstance(rank.getTypeId(), rank.getChildCategoryId());
        }
        return RankTabFragment.newInstanceWithSort(rank.getTypeId(), rank.getTitle(),
                rank.getChildCategoryId(), sortType);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }
}
