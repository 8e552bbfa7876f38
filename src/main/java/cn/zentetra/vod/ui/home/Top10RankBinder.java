/*
 * Renders a ranking block made of a tag row and a horizontal card list, where each tag is a
 * Top10RankBean whose own video list fills the cards. Binding sorts the tags by type id, rebuilds
 * the tag views and shows the list for selectedIndex; tapping a tag restyles the row, stores the
 * index and swaps in a new card adapter. selectedIndex is a field of the binder, not the holder,
 * so it is shared by every item this binder binds. Clicks on cards, tags and the "all" button are
 * forwarded through an optional actionListener. A touch listener attached once per RecyclerView
 * keeps ancestor views from taking horizontal swipes.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.Top10RankList;
import cn.zentetra.vod.bean.VodBean;

import com.chad.library.adapter.base.BaseQuickAdapter;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 排行榜项目视图绑定器.
 * <p>
 * 负责将 Top10RankList 数据渲染到 RecyclerView item 中. 每个 item 由以下部分组成:
 * <ul>
 *   <li>顶部：标签栏（child tags）</li>
 *   <li>底部：按选中标签展示的排名卡片列表</li>
 * </ul>
 */
public class Top10RankBinder extends ItemViewBinder<Top10RankList, Top10RankBinder.RankViewHolder> {

    /**
     * May stay null; each forwarding method checks for null before calling.
     */
    public RankActionListener actionListener;
    /**
     * Persists across rebinding, so a recycled holder shows the last tapped tag rather than the
     * first while the index is still in range.
     */
    public int selectedIndex = 0; // 默认选中第一个标签

    public interface RankActionListener {
        void onRankItemClick(View view, Object item);
        void onViewAllClick(View view);
        /**
         * 当用户点击某个排名标签时调用回调.
         *
         * @param view  被点击的标签视图
         * @param item  对应标签的 Top10RankBean
         */
        void onTagClick(View view, Top10RankBean item);
    }

    /**
     * 排名列表中各项视图的 ViewHolder.
     */
    public static class RankViewHolder extends RecyclerView.ViewHolder {
        public final RecyclerView rankRecycler;    // 排名卡片水平 RecyclerView
        public final LinearLayout viewAllLayout;   // 右上角「全部」按钮
        public final LinearLayout tagsLayout;      // 标签容器（通过 addView 添加标签）

        public RankViewHolder(View itemView) {
            super(itemView);
            rankRecycler = itemView.findViewById(R.id.rv_top10_rank);
            viewAllLayout = itemView.findViewById(R.id.ll_view_all);
            tagsLayout = itemView.findViewById(R.id.ll_rank_tags);
        }
    }

    /**
     * 将 Top10RankList 绑定到排行榜项目视图. 负责:
     * <ol>
     *   <li>绑定「全部」按钮点击事件</li>
     *   <li>生成标签栏</li>
     *   <li>配置排名卡片 RecyclerView（水平滚动）</li>
     * </ol>
     *
     * @param holder 此绑定器提供的排行榜项目 ViewHolder
     * @param list   Top10RankList 类型的排行榜数据条目
     */
    @Override
    public void onBindViewHolder(@NonNull RankViewHolder holder, @NonNull Top10RankList list) {
        List<Top10RankBean> rankTags = list.getRankList();
        // Without tags there is nothing to render, and the holder keeps whatever it last showed.
        if (rankTags == null || rankTags.isEmpty()) {
            return;
        }
        // 排序：标签按 typeId 升序排列
        Collections.sort(rankTags, Top10RankBinder::compareByRank);
        // The sort above reorders the list held by Top10RankList itself. The index may come from a
        // longer tag list bound earlier; with index 3 and three tags, it falls back to 0.
        if (selectedIndex >= rankTags.size()) {
            selectedIndex = 0;
        }

        Context context = holder.itemView.getContext();

        // 1. 绑定「全部」按钮点击回调
        holder.viewAllLayout.setOnClickListener(this::onViewAllTouched);

        // 2. 动态生成标签栏：移除旧标签 → 按索引创建新标签 → 应用样式 → 绑定单击事件 → 添加到容器
        holder.tagsLayout.removeAllViews();
        for (int i = 0; i < rankTags.size(); i++) {
            Top10RankBean tag = rankTags.get(i);
            // Copied into a final local so each click lambda captures its own tag position.
            final int index = i;

            // 从 item_top10_rank_tag 布局创建 TextView，附加到 tagsLayout 作为子视图
            TextView tagView = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.item_top10_rank_tag, holder.tagsLayout, false);
            tagView.setText(tag.getTitle());

            // 由 selectedIndex 决定初始选中状态
            if (i == selectedIndex) {
                // Selected tags use 16 sp bold primary text and the rest use 15 sp secondary text,
                // matching what onTagSelected applies on tap.
                tagView.setTextColor(ContextCompat.getColor(context, R.color.color_text_primary));
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tagView.getPaint().setFakeBoldText(true);
            } else {
                tagView.setTextColor(ContextCompat.getColor(context, R.color.color_text_secondary));
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tagView.getPaint().setFakeBoldText(false);
            }

            tagView.setOnClickListener(v -> onTagSelected(holder, index, context, rankTags, v));
            // Tag views are inflated unattached so the inflate call returns the TextView itself,
            // and they are added only after styling and listener setup.
            holder.tagsLayout.addView(tagView);
        }

        // 3. 配置排名卡片 RecyclerView
        // 3.1 使用水平 LinearLayoutManager，实现横向滚动效果
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        holder.rankRecycler.setLayoutManager(layoutManager);
        // 3.2 固定尺寸、视图缓存与嵌套滚动设置
        holder.rankRecycler.setHasFixedSize(true);           // 固定尺寸
        // Ten cached views cover the at most ten cards setupRankList shows.
        holder.rankRecycler.setItemViewCacheSize(10);        // 保留足够缓存视图
        // Disabling nested scrolling stops this list from dispatching nested scroll events to a
        // scrolling ancestor.
        holder.rankRecycler.setNestedScrollingEnabled(false); // 关闭嵌套滚动

        // 3.3 在 RecyclerView 级别处理横向/纵向滑动冲突
        if (holder.rankRecycler.getTag(R.id.rv_top10_rank) == null) {
            holder.rankRecycler.setTag(R.id.rv_top10_rank, Boolean.TRUE);
            holder.rankRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                public float startX = 0;
                public float startY = 0;
                public boolean isScrolling = false;
                public final float VERTICAL_THRESHOLD = 8f;  // 垂直滑动阈值，小幅移动就判定为垂直滑动
                public final float HORIZONTAL_THRESHOLD = 12f; // 水平滑动阈值，低于此值不判定为水平滑动

                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = e.getX();
                            startY = e.getY();
                            isScrolling = false;
                            // 请求父视图暂不拦截触摸事件
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Once a move is judged horizontal, isScrolling skips the direction
                            // test for the rest of the gesture.
                            if (!isScrolling) {
                                float dx = Math.abs(e.getX() - startX);
                                float dy = Math.abs(e.getY() - startY);
                                // A move of dx 15 and dy 5 counts as horizontal, and dx 5 with dy
                                // 10 counts as vertical; dx 10 with dy 6 matches neither and is
                                // checked again on the next move.
                                if (dx > HORIZONTAL_THRESHOLD && dx > dy) {
                                    // 水平滑动：标记滚动状态
                                    isScrolling = true;
                                    // 逐层向上：从父视图到根视图，要求所有祖先 ViewGroup 都不拦截
                                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                                    ViewParent p = rv.getParent();
                                    while (p != null) {
                                        p.requestDisallowInterceptTouchEvent(true);
                                        p = p.getParent();
                                    }
                                    return false;
                                } else if (dy > VERTICAL_THRESHOLD && dy > dx) {
                                    // 垂直滑动：允许父视图拦截，交给外层视图处理
                                    rv.getParent().requestDisallowInterceptTouchEvent(false);
                                    return false;
                                }
                            }
                            return false; // isScrolling=true 时后续 MOVE 不拦截，完全交给子视图处理
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isScrolling = false;
                            // 延迟 100ms 后允许父视图重新拦截
                            rv.postDelayed(() -> rv.getParent().requestDisallowInterceptTouchEvent(false), 100);
                            break;
                    }
                    // The listener never intercepts, so the RecyclerView still performs its own
                    // scrolling; only the parents' interception is steered.
                    return false;
                }
                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                }
                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                    // RecyclerView forwards disallow requests to its item touch listeners; passing
                    // true on to every ancestor keeps them in line with the child's request, while
                    // false requests are not propagated here.
                    if (disallowIntercept) {
                        // rankRecycler 请求不允许拦截时，立即向上穿透
                        ViewParent p = holder.rankRecycler.getParent();
                        while (p != null) {
                            p.requestDisallowInterceptTouchEvent(true);
                            p = p.getParent();
                        }
                    }
                }
            });
        }

        // 3.4 将默认选中标签对应的数据绑定到 RecyclerView
        setupRankList(holder.rankRecycler, rankTags.get(selectedIndex).getRankList());
    }

    /**
     * 创建 RankViewHolder 时调用，负责绑定排行榜项目视图. 加载 R.layout.item_top10_rank 布局，并返回包含对应布局的 ViewHolder.
     *
     * @param inflater LayoutInflater，用于创建新视图
     * @param parent   创建新 View 时要关联的 ViewGroup
     * @return 新创建的 ViewHolder
     */
    @Override
    @NonNull
    public RankViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
                                             @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_top10_rank, parent, false);
        return new RankViewHolder(root);
    }

    /**
     * 数据条目比较器：按排名标签的类型升序排列排序. 用于构建排行榜列表前对标签列表进行排序.
     *
     * @param o1 第一个排名标签
     * @param o2 第二个排名标签
     * @return 两个标签的类型比较结果（负数表示 o1 在前）
     */
    public static int compareByRank(Top10RankBean o1, Top10RankBean o2) {
        // Integer.compare avoids the overflow that subtracting two large ids could cause.
        return Integer.compare(o1.getTypeId(), o2.getTypeId());
    }

    // =========================================================================
    //  事件回调方法
    // =========================================================================

    /**
     * 「全部」按钮点击事件，将点击事件通过 actionListener 转发出去. 调用方可在此 listener 中自行处理跳转" 查看全部 " 的
     * 逻辑.
     *
     * @param view 被点击的「全部」按钮视图
     */
    private void onViewAllTouched(View view) {
        if (actionListener != null) {
            actionListener.onViewAllClick(view);
        }
    }

    /**
     * 标签被点击时的处理：更新被选标签的样式（颜色、字体大小、字体粗细），同步更新 selectedIndex，并刷新排名卡片列表.
     *
     * @param holder   此列表项的 ViewHolder
     * @param index    当前被选标签的索引
     * @param context  用于获取 Resources 资源
     * @param rankTags 排名标签列表
     * @param view     被点击的标签视图
     */
    private void onTagSelected(RankViewHolder holder, int index, Context context,
                               List<Top10RankBean> rankTags, View view) {
        // 重置所有标签样式
        for (int j = 0; j < holder.tagsLayout.getChildCount(); j++) {
            // The cast holds because onBindViewHolder fills tagsLayout only with inflated
            // TextViews, whose child order matches tag indices.
            TextView child = (TextView) holder.tagsLayout.getChildAt(j);
            if (j == index) {
                child.setTextColor(ContextCompat.getColor(context, R.color.color_text_primary));
                child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                child.getPaint().setFakeBoldText(true);
            } else {
                child.setTextColor(ContextCompat.getColor(context, R.color.color_text_secondary));
                child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                child.getPaint().setFakeBoldText(false);
            }
        }
        // 记录当前选中索引
        selectedIndex = index;
        // 通知外部事件监听器
        if (actionListener != null) {
            actionListener.onTagClick(view, rankTags.get(index));
        }
        // 更新底部排名卡片列表
        setupRankList(holder.rankRecycler, rankTags.get(index).getRankList());
    }

    /**
     * 排名卡片（Top 10 列表项）被点击时的处理. 将点击的排名项数据通过 actionListener 转发出去.
     *
     * @param adapter    排名卡片列表的数据适配器
     * @param view       被点击的视图
     * @param pos        点击项在适配器中的位置索引
     */
    private void onRankItemSelected(BaseQuickAdapter adapter, View view, int pos) {
        if (actionListener != null) {
            // The item is whatever the card adapter holds at pos, a VodBean from the displayed
            // list.
            actionListener.onRankItemClick(view, adapter.getItem(pos));
        }
    }

    /**
     * Returns the binder so registration can be chained.
     */
    public Top10RankBinder setActionListener(RankActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    // =========================================================================
    //  辅助工具方法
    // =========================================================================

    /**
     * 配置排名卡片 RecyclerView. 最多展示前 10 项，并绑定条目点击监听器.
     *
     * @param recyclerView 排名卡片 RecyclerView
     * @param items        排名条目列表
     */
    public final void setupRankList(RecyclerView recyclerView, List<VodBean> items) {
        // A null or empty list leaves the previous adapter in place, so the cards of the last
        // selected tag stay visible.
        if (items == null || items.isEmpty()) {
            return;
        }

        // 截取前 10 项
        List<VodBean> displayItems = items.size() > 10 ? items.subList(0, 10) : items;

        // A fresh adapter is set on every call; with 15 items only the first 10 are shown, and
        // subList shares storage with the original list.
        BaseQuickAdapter adapter = new Top10RankAdapter(displayItems);
        adapter.setOnItemClickListener(this::onRankItemSelected);
        recyclerView.setAdapter(adapter);
    }
}
