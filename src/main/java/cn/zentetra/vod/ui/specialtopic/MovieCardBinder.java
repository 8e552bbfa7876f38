/*
 * Binds a topic card in a multitype list: a title row, a nested three-column grid of at most six
 * movies, and an extra bar holding a "更多专题" button and a refresh button. On each bind,
 * CardViewHolder copies the card's movies, picks a shuffled subset with pickMovies, records the
 * picked IDs in shownIds and hands the subset to its ChildAdapter. A refresh click rotates the
 * icon and, 200 ms later, calls reshuffleMovies, which puts movies not in shownIds first. Header
 * and movie clicks go to the shared actionListener, while the more button opens TopicListActivity
 * directly.
 */
package cn.zentetra.vod.ui.specialtopic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 电影推荐专题binder
 */
public class MovieCardBinder extends ItemViewBinder<TopicCardItem, MovieCardBinder.CardViewHolder> {

    /** 单屏可见列数 */
    public static final int SPAN_COUNT = 3;
    /** 每个卡片最多显示的影片数量 */
    public static final int MAX_CARD_MOVIES = 6;
    /**
     * When this is null, header and movie clicks are ignored.
     */
    public CardActionListener actionListener;
    /** 查看更多 点击监听 */
    private void onTitleClick(TopicCardItem item, View view) {
        // Passes both the clicked header view and the bound card item to onHeaderClick.
        if (actionListener != null) {
            actionListener.onHeaderClick(view, item);
        }
    }
    /** 更多按钮（更多专题）点击监听：打开专题列表 */
    private void onMoreClick(TopicCardItem item, View view) {
        // The item is not used; the full topic list is opened from the clicked view's context.
        TopicListActivity.start(view.getContext());
    }
    /**
     * Static entry point for the delayed runnable in onRefreshClick; it only delegates to the
     * holder's reshuffleMovies.
     */
    public static void refreshMovies(CardViewHolder holder) {
        holder.reshuffleMovies();
    }

    /**
     * Starts the rotation on the icon when one was found, then posts the reshuffle 200 ms later on
     * the clicked view, so the animation begins before the grid changes. If loading or starting
     * the animation throws, the catch reshuffles at once with no delay.
     */
    public static void onRefreshClick(ImageView refreshIcon, CardViewHolder holder, View v) {
        try {
            if (refreshIcon != null) {
                Animation rotateAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_refresh);
                refreshIcon.startAnimation(rotateAnimation);
            }
            v.postDelayed(() -> refreshMovies(holder), 200);
        } catch (Exception e) {
            holder.reshuffleMovies();
        }
    }

    /**
     * Runs on every bind, including rebinds of recycled holders, so texts, listeners and layout
     * params are set again each time. The header text is cleared, and header clicks go to
     * onTitleClick.
     */
    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, @NonNull TopicCardItem item) {
        holder.title.setText(item.getTitle());
        holder.checkMoreLayout.setVisibility(View.VISIBLE);
        holder.checkMoreText.setText("");
        holder.checkMoreLayout.setOnClickListener(v -> onTitleClick(item, v));
        // setHasFixedSize tells the inner grid that its own size does not depend on adapter
        // contents. The view cache of 10 is larger than the six cells a card can show.
        holder.movieList.setHasFixedSize(true);
        // 增加RecyclerView缓存大小
        holder.movieList.setItemViewCacheSize(10);

        // 绑定卡片数据
        holder.bind(item);
        // 控制动作按钮的显示隐藏
        if (holder.actionButtons != null) {
            // actionButtons is null when the inflated action layout has no ll_action_buttons.
            // Otherwise the bar is shown and relabelled on every bind.
            holder.actionButtons.setVisibility(View.VISIBLE);
            TextView moreText = holder.actionButtons.findViewById(R.id.tv_more_text);
            if (moreText != null) {
                moreText.setText("更多专题");
            }
            LinearLayout moreBtn = holder.actionButtons.findViewById(R.id.btn_more);
            LinearLayout refreshBtn = holder.actionButtons.findViewById(R.id.btn_refresh);
            if(refreshBtn != null){
                refreshBtn.setVisibility(View.VISIBLE);
            }
            // 为两个按钮设置权重，使它们等宽排满容器
            if (moreBtn != null) {
                // Weight 1 on both buttons splits the bar's free width evenly between them. The
                // cast requires the buttons' parent to be a LinearLayout.
                LinearLayout.LayoutParams moreParams = (LinearLayout.LayoutParams) moreBtn.getLayoutParams();
                if (moreParams != null) {
                    moreParams.weight = 1;
                    moreBtn.setLayoutParams(moreParams);
                }
                moreBtn.setOnClickListener(v -> onMoreClick(item, v));
            }
            if (refreshBtn != null) {
                LinearLayout.LayoutParams refreshParams = (LinearLayout.LayoutParams) refreshBtn.getLayoutParams();
                if (refreshParams != null) {
                    refreshParams.weight = 1;
                    refreshBtn.setLayoutParams(refreshParams);
                }
                // 找到 refresh 图标并设置旋转与刷新逻辑
                ImageView refreshIcon = refreshBtn.getChildCount() > 0 ? (ImageView) refreshBtn.getChildAt(0) : null;
                // The icon is the refresh button's first child, cast to ImageView. With no
                // children it stays null, and onRefreshClick skips the animation. The lambda
                // captures this holder, so a refresh reshuffles whatever card the holder is
                // currently bound to.
                refreshBtn.setOnClickListener(v -> onRefreshClick(refreshIcon, holder, v));
            }
            // 设置ActionButtons的负边距，使其向上移动
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.actionButtons.getLayoutParams();
            if (params != null) {
                // Converts -8 dp to pixels. At density 3.0 the top margin becomes -24 px, which
                // moves the bar 24 px upward.
                params.topMargin = (int) (-8 * holder.actionButtons.getResources().getDisplayMetrics().density);
                holder.actionButtons.setLayoutParams(params);
            }
        }
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflates item_card without attaching it; the holder constructor then appends the action
        // bar to this view.
        View view = inflater.inflate(R.layout.item_card, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Returns this so that creating the binder and setting its listener fit in one chained
     * expression.
     */
    public MovieCardBinder setActionListener(CardActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    /**
     * A non-static inner class, so its views and ChildAdapter can reach the binder's
     * actionListener. movies holds the card's full list, and shownIds holds the IDs now on screen,
     * which pickMovies reads to favour unseen titles.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final RecyclerView movieList;
        public final LinearLayout checkMoreLayout;
        public final TextView checkMoreText;
        public  LinearLayout actionButtons;
        public List<VodBean> movies = new ArrayList<>();
        public final List<Integer> shownIds = new ArrayList<>();
        public final Random random = new Random();
        /** 内部 ChildAdapter，用于显示卡片内展示的影片 */
        public final ChildAdapter adapter;

        /**
         * Builds the grid and the action bar once per holder, not once per bind. itemView must be
         * a ViewGroup for the cast. The action bar is inflated against cardRoot only to get layout
         * params, then added as the root's last child.
         */
        public CardViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_tv_card_title);
            movieList = itemView.findViewById(R.id.item_rv_card);
            checkMoreLayout = itemView.findViewById(R.id.ll_check_more);
            checkMoreText = itemView.findViewById(R.id.tv_check_more);
            adapter = new ChildAdapter();

            // 初始化 RecyclerView：GridLayoutManager 负责 SPAN_COUNT 个一行竖直排列
            movieList.setLayoutManager(new GridLayoutManager(itemView.getContext(), SPAN_COUNT, RecyclerView.VERTICAL, false));
            movieList.setAdapter(adapter);
            // 将ActionButtons动态添加到卡片底部
            ViewGroup cardRoot = (ViewGroup) itemView;
            View actionButtonsView = LayoutInflater.from(itemView.getContext())
                    .inflate(R.layout.item_actions_buttons, cardRoot, false);
            actionButtons = actionButtonsView.findViewById(R.id.ll_action_buttons);
            cardRoot.addView(actionButtonsView);
        }

        /** 绑定卡片数据并提交给内部 ChildAdapter */
        public void bind(TopicCardItem item) {
            // Copies into a new ArrayList so that later shuffles never reorder the TopicCardItem's
            // own list. A null list leaves the card empty.
            this.movies = new ArrayList<>();
            if (item.getMovies() != null) {
                this.movies.addAll(item.getMovies());
            }
            // 清理已展示过的ID缓存
            this.shownIds.clear();
            // shownIds was just cleared, so every movie counts as unseen here and pickMovies
            // returns a random subset of up to six.
            List<VodBean> displayMovies = pickMovies();
            // 记录本次展示的影片ID
            for (VodBean movie : displayMovies) {
                this.shownIds.add(movie.getVodId());
            }
            // setItems only stores the list, so notifyDataSetChanged is needed for the grid to
            // redraw.
            adapter.setItems(displayMovies);
            adapter.notifyDataSetChanged();
        }

        /**
         * 从完整列表中选出最多 MAX_CARD_MOVIES 条进行显示。
         * 优先选择本次未曾展示的影片，展示过的影片排在未展示的影片列表末尾便于补位/轮换。
         */
        public final List<VodBean> pickMovies() {
            // Returns a new empty list instead of null, so callers can loop over it and pass it to
            // setItems directly.
            if (movies == null || movies.isEmpty()) {
                return new ArrayList<>();
            }
            // With six or fewer movies every title fits, so the whole list is shuffled and the
            // shown/unshown split is skipped.
            if (movies.size() <= MAX_CARD_MOVIES) {
                // 数量不足上限，直接复制并打乱随机展示
                List<VodBean> copy = new ArrayList<>(movies);
                Collections.shuffle(copy, random);
                return copy;
            }

            // 优先展示未展示过的影片，展示过的影片排在未展示影片列表末尾
            List<VodBean> unshown = new ArrayList<>();
            List<VodBean> shown = new ArrayList<>();

            // Splits the movies by vodId against the IDs from the previous pick. shownIds holds at
            // most six entries, because every path that fills it uses a list of at most six.
            for (VodBean movie : movies) {
                if (!shownIds.contains(movie.getVodId())) {
                    unshown.add(movie);
                } else {
                    shown.add(movie);
                }
            }

            // 分别在两组内打乱，保持未展示影片在前
            Collections.shuffle(unshown, random);
            Collections.shuffle(shown, random);

            // 创建优先级列表：未展示影片在前，展示过影片在后
            List<VodBean> priorityList = new ArrayList<>();
            priorityList.addAll(unshown);
            priorityList.addAll(shown);

            // Example: 10 movies with 6 shown last time give 4 unshown followed by 6 shown, so the
            // result is all 4 unshown plus 2 random earlier ones. In this branch the list always
            // has more than six entries, so maxCount is six.
            int maxCount = Math.min(MAX_CARD_MOVIES, priorityList.size());
            // subList is a view backed by priorityList, so it is copied into its own ArrayList
            // before being returned.
            return new ArrayList<>(priorityList.subList(0, maxCount));
        }

        /**
         * 重新洗牌并更新显示列表（供外部点击刷新时调用）
         */
        public void reshuffleMovies() {
            // An empty card does nothing, and the grid and shownIds stay as they were.
            if (movies == null || movies.isEmpty()) {
                return;
            }
            // A small list is reshuffled whole, because every title is on screen anyway; shownIds
            // then holds every ID.
            if (movies.size() <= MAX_CARD_MOVIES) {
                List<VodBean> shuffled = new ArrayList<>(movies);
                Collections.shuffle(shuffled, random);
                adapter.setItems(shuffled);
                adapter.notifyDataSetChanged();
                // 更新已展示ID缓存
                shownIds.clear();
                for (VodBean movie : shuffled) {
                    shownIds.add(movie.getVodId());
                }
            } else {
                // pickMovies must run before shownIds is cleared, because it reads the IDs
                // currently on screen to push them to the back.
                List<VodBean> displayMovies = pickMovies();
                // 更新已展示ID缓存
                shownIds.clear();
                for (VodBean movie : displayMovies) {
                    shownIds.add(movie.getVodId());
                }
                adapter.setItems(displayMovies);
                adapter.notifyDataSetChanged();
            }
        }

        public class ChildViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView title;
            public final TextView upTitle;
            public final TextView tip;
            public final TextView score;

            public ChildViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_iv_card_child_icon);
                title = itemView.findViewById(R.id.item_tv_card_child_title);
                tip = itemView.findViewById(R.id.item_tv_card_child_tip);
                upTitle = itemView.findViewById(R.id.item_tv_card_child_up_title);
                // 评分视图
                score = itemView.findViewById(R.id.item_tv_card_score);
            }

            public void bind(VodBean vodBean) {
                // 统一设置占位图：先设置背景，再显示透明图片占位（使占位时仍保持背景）
                icon.setBackgroundResource(R.drawable.bg_yellow);
                icon.setImageResource(android.R.color.transparent);
                // 清除旧请求后加载封面
                Glide.with(icon.getContext()).clear(icon);
                // Clearing first cancels any load still pending on a recycled view. With a null or
                // empty pic, no new request starts and the yellow background stays.
                if (vodBean.getPic() != null && !vodBean.getPic().isEmpty()) {
                    Glide.with(icon.getContext())
                            .load(vodBean.getPic())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.bg_yellow)
                                    .error(R.drawable.bg_yellow)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(icon);
                }

                if (vodBean.getName() != null) title.setText(vodBean.getName());
                // 设置版本标签（优先显示非空版本内容）
                String vn = vodBean.getVersion();
                // The version tag is restyled on every bind that shows it. A null or empty version
                // hides it with GONE, so it takes up no space.
                if (vn != null && !vn.isEmpty()) {
                    upTitle.setVisibility(View.VISIBLE);
                    upTitle.setText(vn);
                    upTitle.setTextColor(android.graphics.Color.parseColor("#8B4513"));
                    upTitle.setBackgroundResource(R.drawable.bg_version_tag_custom);
                } else {
                    upTitle.setVisibility(View.GONE);
                }

                // 集数等信息不显示
                tip.setVisibility(View.GONE);
                // 显示评分
                if (vodBean.getScore() != null && !vodBean.getScore().equals("0.0") && !vodBean.getScore().equals("0")) {
                    // Scores of exactly "0" or "0.0" count as unrated and are hidden. Any other
                    // non-null text, such as "8.5", is shown as given.
                    score.setText(vodBean.getScore());
                    score.setVisibility(View.VISIBLE);
                } else {
                    score.setVisibility(View.GONE);
                }
            }
        }

        /** 内部 ChildAdapter：在 RecyclerView 中填充小卡项 */
        public class ChildAdapter extends RecyclerView.Adapter<ChildViewHolder> {
            /**
             * Holds the list given to setItems without copying it; bind and reshuffleMovies always
             * pass a freshly built list.
             */
            public List<VodBean> movies = new ArrayList<>();

            @NonNull
            @Override
            public ChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_card_child, parent, false);
                return new ChildViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ChildViewHolder holder, int position) {
                VodBean movie = movies.get(position);
                holder.bind(movie);
                // The click lambda captures the movie object rather than the position, so each
                // click stays tied to the movie that was bound.
                holder.itemView.setOnClickListener(v -> onChildClick(movie, v));
            }

            @Override
            public int getItemCount() {
                return movies.size();
            }

            /**
             * Null becomes an empty list, so getItemCount and onBindViewHolder never see null.
             */
            public void setItems(List<VodBean> list) {
                this.movies = list == null ? new ArrayList<>() : list;
            }

            private void onChildClick(VodBean movie, View v) {
                // Reports movieList, the whole inner grid, as the view rather than the clicked
                // cell v; the movie is the data.
                if (actionListener != null) {
                    actionListener.onCardAction(movieList, movie);
                }
            }
        }
    }

    /**
     * onCardAction receives the inner grid and a VodBean typed as Object; onHeaderClick receives
     * the header view and its card item.
     */
    public interface CardActionListener {
        void onCardAction(View view, Object data);
        void onHeaderClick(View view, TopicCardItem item);
    }
}
