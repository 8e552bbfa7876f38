/*
 * Renders one home-page category card whose inner three-column grid shows at most one full-width
 * big thumbnail followed by small poster tiles, and implements a "换一换" refresh that swaps in a new
 * random selection. onBindViewHolder copies the category list into the holder and displays it
 * through showItems, then bindActions seeds the set of shown IDs and wires the "more" and refresh
 * buttons. A refresh goes through loadMore to one of three paths: refreshLocal reshuffles the
 * bound list, refreshFromCache picks from previously fetched recommendations, and requestPage
 * fetches recommendations from VodApi and then hands them to refreshFromCache. Each holder keeps
 * its own fetched cache, shown IDs and pending request, and clearState resets them when the holder
 * is reused for a different category ID. Item and button clicks are forwarded to the optional
 * ActionListener.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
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

import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import retry.RetryWithDelay;

import app.config.ThemeUtils;

import app.session.ApiGuard;
import app.session.RetrofitManager;
import app.session.TagStyler;

/**
 * The binder itself holds only the shared listener; all per-card state lives in CardViewHolder,
 * one instance per recycled card view.
 */
public class RecommendCategoryViewBinder extends ItemViewBinder<HomeCategory, RecommendCategoryViewBinder.CardViewHolder> {

    // 布局类型
    public static final int TYPE_CHILD = 0;      // 普通子项（三列）
    /**
     * These are the view type values returned by CardAdapter.getItemViewType; the span lookup
     * gives TYPE_BIG_THUMBNAIL all 3 columns and any other type 1 column.
     */
    public static final int TYPE_BIG_THUMBNAIL = 1; // 大图项（独占一行）

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The view is inflated with attachToRoot false because RecyclerView attaches it itself;
        // the holder constructor then builds the inner grid and appends the action buttons once
        // per view.
        View view = inflater.inflate(R.layout.item_card, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Order matters here: fullList must be set before bindActions, because bindActions seeds
     * shownIds from fullList. showItems is passed true so the first display has at most one big
     * image and six small tiles. For example, a list with 4 recommended-with-thumbnail items and
     * 10 others shows the highest-rank big one plus the first 6 others.
     */
    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, @NonNull HomeCategory item) {
        // 设置标题（显示完整分类名称）
        holder.titleView.setText(item.getCategoryName());

        // 显示"更多"按钮
        holder.checkMoreLayout.setVisibility(View.VISIBLE);
        holder.checkMoreText.setText("");

        // The header's more link and the action row's more button (wired in bindActions) both end
        // in ActionListener.onMoreClick with the same category.
        holder.checkMoreLayout.setOnClickListener(view -> dispatchItemClick(item, view));

        // 设置全量数据（浅拷贝）
        holder.fullList = new ArrayList<>(item.getVodList());
        // 显示部分数据
        holder.showItems(item.getVodList(), true);

        // 设置按钮点击事件
        holder.bindActions(item);
    }

    /**
     * Logs the click, then forwards it only if a listener is set; with no listener the click has
     * no other effect.
     */
    private void dispatchItemClick(HomeCategory item, View view) {
        LogUtils.d("RecommendCategoryViewBinder", "推荐箭头被点击，分类: " + item.getCategoryName());
        // 触发更多按钮点击回调
        if (actionListener != null) {
            actionListener.onMoreClick(view, item);
        }
    }

    /**
     * Callback contract for the host: onItemClick receives the clicked VodBean typed as Object,
     * and onMoreClick receives the category. onRefreshClick fires once a refresh has been started,
     * not once new items are on screen, because the API path completes asynchronously.
     */
    public interface ActionListener {
        void onItemClick(View view, Object item);
        void onMoreClick(View view, HomeCategory item);
        void onRefreshClick(View view, HomeCategory item);
    }

    /**
     * Every click lambda in this file reads this field at click time, so setting or replacing it
     * after cards are bound still affects later clicks.
     */
    public ActionListener actionListener;

    /**
     * Returns this so registration can be chained.
     */
    public RecommendCategoryViewBinder setActionListener(ActionListener listener) {
        this.actionListener = listener;
        return this;
    }

    /**
     * Returns true as soon as one element passes isBigImage; a null list or a list of only
     * ordinary items gives false. Callers use the result to choose between a 7-item layout (1 big
     * + 6 small) and a 6-item layout.
     */
    public static boolean hasBigImage(List<VodBean> data) {
        if (data == null) {
            return false;
        }

        for (VodBean vod : data) {
            if (isBigImage(vod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An item is a big-image candidate only when it is non-null, flagged as recommended and has a
     * non-empty thumbnail URL; having a poster alone is not enough. Every split into big and
     * ordinary items in this file goes through this test, so the splits agree with each other.
     */
    public static boolean isBigImage(VodBean vod) {
        return vod != null && vod.isRecommend() && !TextUtils.isEmpty(vod.getThumbnailUrl());
    }

    // 数据类
    public static class ItemData {
        /**
         * Pairs a film with the view type chosen for it in showItems; CardAdapter reads type for
         * getItemViewType and for the span lookup.
         */
        public VodBean vod;
        public int type;

        public ItemData(VodBean vod, int type) {
            this.vod = vod;
            this.type = type;
        }
    }

    /**
     * Besides its views, each holder keeps the refresh state for the category it currently shows:
     * fullList is the bound category list, recommendedVideos the fetched cache, shownIds the IDs
     * already put on screen, and pendingRequest the in-flight fetch.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        public final TextView titleView;
        @NonNull
        public final RecyclerView recyclerView;
        public final LinearLayout checkMoreLayout;
        public final TextView checkMoreText;
        public final ImageView arrowIcon; // 箭头图标
        public LinearLayout actionButtonsLayout;
        public TextView moreTextView;
        public TextView refreshTextView;

        /**
         * Copy of the category's list, made in onBindViewHolder; refreshLocal draws from it and
         * bindActions seeds shownIds from it.
         */
        public List<VodBean> fullList; // 数据缓存

        /**
         * Zero means no category ID is known, which makes loadMore skip the network and use
         * refreshLocal.
         */
        public int typeId = 0;
        public String typeName = "";
        /**
         * Checked with List.contains, so each lookup is a linear scan. It is cleared in
         * bindActions, in clearState, and by refreshFromCache when too few unshown items remain.
         */
        public List<Integer> shownIds = new ArrayList<>(); // 已显示的影片ID集合，用于避免重复展示

        // 用于换一换功能：存储当前分类的所有推荐影片
        public List<VodBean> recommendedVideos = new ArrayList<>();

        // 用于分页请求：当前pending的请求
        public Disposable pendingRequest;

        /**
         * Created in the constructor before the grid is used; the span lookup reads it and
         * showItems replaces its list.
         */
        public CardAdapter adapter;

        /**
         * The radius is given in dp and converted to pixels with the screen density, e.g. 2dp at
         * density 3.0 gives a 6px corner.
         */
        public final GradientDrawable createRoundedBackground(int color, float radiusDpValue) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(radiusDpValue * itemView.getResources().getDisplayMetrics().density);
            return drawable;
        }

        /**
         * Builds everything once per card view: the header references, a 3-column vertical grid
         * with its adapter, and the action-button row.
         */
        public CardViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_tv_card_title);
            recyclerView = itemView.findViewById(R.id.item_rv_card);
            checkMoreLayout = itemView.findViewById(R.id.ll_check_more);
            checkMoreText = itemView.findViewById(R.id.tv_check_more);
            
            // 获取箭头图标引用
            arrowIcon = itemView.findViewById(R.id.iv_arrow);


            // 设置RecyclerView的GridLayoutManager为3列
            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 3, RecyclerView.VERTICAL, false);

            // 设置span size lookup，让大图项占满整行
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // Big thumbnails span all 3 columns so they sit alone on their row. The position
                // bound check keeps getItemViewType from indexing past the list if a stale
                // position is queried; such a position gets 1 column.
                @Override
                public int getSpanSize(int position) {
                    if (adapter != null && position < adapter.getItemCount()) {
                        int type = adapter.getItemViewType(position);
                        if (type == TYPE_BIG_THUMBNAIL) {
                            // 大图占满3列
                            return 3;
                        }
                    }
                    // 普通项占1列（3列布局下）
                    return 1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);

            // 设置Adapter
            adapter = new CardAdapter();
            recyclerView.setAdapter(adapter);

            // 初始化按钮（"更多"和"换一换"）
            initActionButtons(itemView);
        }
        /**
         * Casts the card root to ViewGroup and appends the inflated button layout as its last
         * child. A second call would add a second row, so it runs only from the constructor.
         */
        public final void initActionButtons(View itemView) {
            ViewGroup parent = (ViewGroup) itemView;
            View actionView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_actions_buttons, parent, false);
            actionButtonsLayout = actionView.findViewById(R.id.ll_action_buttons);
            parent.addView(actionView);
        }

        // ================= 卡片子项 ViewHolder（小图，只显示文字描述）=================
        public class ChildViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView title;
            public final TextView tip;
            public final TextView upTitle;
            public final TextView score; //评分

            public ChildViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_iv_card_child_icon);
                title = itemView.findViewById(R.id.item_tv_card_child_title);
                tip = itemView.findViewById(R.id.item_tv_card_child_tip);
                upTitle = itemView.findViewById(R.id.item_tv_card_child_up_title);
                score = itemView.findViewById(R.id.item_tv_card_score);
            }

            /**
             * Holders are recycled, so the icon is reset to the yellow background and a
             * transparent image before loading. Without this reset, a tile whose film has no
             * poster URL would keep the previous film's picture.
             */
            public void bind(VodBean bean) {
                // 先重置图片，避免显示之前的图片
                icon.setBackgroundResource(R.drawable.bg_yellow);
                icon.setImageResource(android.R.color.transparent);

                // 图片
                if (bean.getPosterUrl() != null && !bean.getPosterUrl().isEmpty()) {
                    // Glide shows the same yellow drawable while loading and on failure, and
                    // caches both the source data and the decoded result on disk.
                    Glide.with(icon.getContext())
                            .load(bean.getPosterUrl())
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .placeholder(R.drawable.bg_yellow)
                                    .error(R.drawable.bg_yellow)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(icon);
                }

                // 标题
                if (bean.getTitle() != null) {
                    title.setText(bean.getTitle());
                }

                // upTitle 显示版本标签（按优先级：版本标签 > 提示文字 > 隐藏）
                String versionTag = bean.getVersionTag();
                // Label priority: a non-empty version tag is styled through TagStyler together
                // with the update and language tags. Otherwise a non-empty tip text is shown in
                // brown. Otherwise the label is hidden.
                if (versionTag != null && !versionTag.isEmpty()) {
                    // 【优先级1】有版本标签时，显示版本标签，不处理角标
                    upTitle.setBackgroundResource(R.drawable.bg_version_tag_custom);
                    TagStyler.bindTag(upTitle, getAdapterPosition(), null,
                                    versionTag, bean.getUpdateTag(), bean.getLanguageTag(),
                                    Color.parseColor("#ED9F2F"), 8);
                } else {
                    // 【优先级2】没有版本标签时，显示提示文字
                    String tipText = bean.getTipText();
                    if (tipText != null && !tipText.isEmpty()) {
                        upTitle.setVisibility(View.VISIBLE);
                        upTitle.setText(tipText);
                        upTitle.setTextColor(Color.parseColor("#8B4513"));
                        upTitle.setBackgroundResource(R.drawable.bg_version_tag_custom);
                    } else {
                        // 【优先级3】版本标签和提示文字都没有时，隐藏
                        upTitle.setVisibility(View.GONE);
                    }
                }

                // 描述：隐藏
                tip.setVisibility(View.GONE);

                // 评分
                String scoreText = bean.getScoreText();
                // Scores written as "0.0" or "0" count as no score and are hidden, as is null; any
                // other string, e.g. "7.5", is shown as is.
                if (scoreText != null && !scoreText.equals("0.0") && !scoreText.equals("0")) {
                    score.setText(scoreText);
                    score.setVisibility(View.VISIBLE);
                } else {
                    score.setVisibility(View.GONE);
                }
            }
        }

        // ================= 大图项 ViewHolder（独占一行，显示图片）=================
        public class BigThumbnailViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView title;
            public final TextView upTitle;
            public final TextView tip;
            public final TextView subtitle;
            public final TextView score; //评分

            public BigThumbnailViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_iv_card_big_thumbnail);
                title = itemView.findViewById(R.id.item_tv_card_big_thumbnail_title);
                upTitle = itemView.findViewById(R.id.item_tv_card_big_thumbnail_up_title);
                tip = itemView.findViewById(R.id.item_tv_card_big_thumbnail_tip);
                subtitle = itemView.findViewById(R.id.item_tv_card_big_thumbnail_blurb);
                score = itemView.findViewById(R.id.item_tv_card_big_thumbnail_score);
            }

            /**
             * Uses the same reset-then-load pattern as the small tile, but the image comes from
             * thumbnailUrl. That is the field isBigImage requires to be non-empty before showItems
             * places an item here.
             */
            public void bind(VodBean bean) {
                // 先重置图片，避免显示之前的图片
                icon.setBackgroundResource(R.drawable.bg_yellow);
                icon.setImageResource(android.R.color.transparent);

                // 图片：使用 thumbnailUrl
                String imageUrl = bean.getThumbnailUrl();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Glide.with(icon.getContext())
                            .load(imageUrl)
                            .apply(new com.bumptech.glide.request.RequestOptions()
                                    .placeholder(R.drawable.bg_yellow)
                                    .error(R.drawable.bg_yellow)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(icon);
                }

                // 标题
                if (bean.getTitle() != null) {
                    title.setText(bean.getTitle());
                }

                // upTitle：隐藏该 TextView
                upTitle.setVisibility(View.GONE);

                // tip：设置主题色圆角背景
                GradientDrawable drawable = createRoundedBackground(
                        ThemeUtils.getThemeColor(tip.getContext()), 2.0f);
                // The tip badge gets a 2dp rounded background in the current theme color on each
                // bind, so a theme change shows up on the next bind.
                tip.setBackground(drawable);

                // subtitle：优先显示副标题，否则显示演员信息
                if (bean.getSubtitle() != null && !bean.getSubtitle().isEmpty()) {
                    // Subtitle priority: the item's subtitle if non-empty, else the actors
                    // prefixed with "演员：", else the line is hidden.
                    subtitle.setText(bean.getSubtitle());
                    subtitle.setVisibility(View.VISIBLE);
                } else if (bean.getActors() != null && !bean.getActors().isEmpty()) {
                    subtitle.setText("演员：" + bean.getActors());
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                // 评分
                String scoreText = bean.getScoreText();
                // Uses the same zero-score rule as the small tile.
                if (scoreText != null && !scoreText.equals("0.0") && !scoreText.equals("0")) {
                    score.setText(scoreText);
                    score.setVisibility(View.VISIBLE);
                } else {
                    score.setVisibility(View.GONE);
                }
            }
        }

        // ================= 子项 Adapter =================
        public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            /**
             * Replaced wholesale by setItems; the adapter holds the caller's list itself, not a
             * copy.
             */
            public List<ItemData> items = new ArrayList<>();

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Returns the type stored in ItemData. onCreateViewHolder uses it to choose the
                // layout, and the span lookup uses it to choose 1 or 3 columns.
                return items.get(position).type;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Both holder kinds forward the clicked film to the outer binder's listener; the
                // vod captured in each lambda is the one bound at this position.
                ItemData data = items.get(position);
                final VodBean vod = data.vod;

                if (holder instanceof BigThumbnailViewHolder) {
                    BigThumbnailViewHolder bigHolder = (BigThumbnailViewHolder) holder;
                    bigHolder.bind(vod);

                    // 设置点击事件
                    bigHolder.itemView.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onItemClick(v, vod);
                        }
                    });
                } else if (holder instanceof ChildViewHolder) {
                    ChildViewHolder childHolder = (ChildViewHolder) holder;
                    childHolder.bind(vod);

                    // 设置点击事件
                    childHolder.itemView.setOnClickListener(v -> {
                        if (actionListener != null) {
                            actionListener.onItemClick(v, vod);
                        }
                    });
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                // Any view type other than TYPE_BIG_THUMBNAIL falls through to the small tile
                // layout.
                if (viewType == TYPE_BIG_THUMBNAIL) {
                    View view = inflater.inflate(R.layout.item_card_big_thumbnail, parent, false);
                    return new BigThumbnailViewHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.item_card_child, parent, false);
                    return new ChildViewHolder(view);
                }
            }

            // 设置数据列表
            public void setItems(List<ItemData> items) {
                // Does not notify the RecyclerView; showItems calls notifyDataSetChanged right
                // after this.
                this.items = items;
            }
        }

        // 随机挑选
        public final List<VodBean> pickRandom(List<VodBean> data, int count) {
            // When data has no more than count items, all of them are returned as a new list in
            // their original order, with no big/ordinary split.
            if (data.size() <= count) {
                return new ArrayList<>(data);
            }

            List<VodBean> selected = new ArrayList<>();
            List<VodBean> copyData = new ArrayList<>(data); // 复制一份避免修改原数据
            Random random = new Random();

            // 分离有海报图和无海报图的影片（使用与bindActions相同的逻辑）
            List<VodBean> hasBigImageVods = new ArrayList<>(); // 有海报图的影片
            List<VodBean> noBigImageVods = new ArrayList<>(); // 无海报图的影片

            // 使用类内部的统一判断逻辑，与hasBigImage()保持一致
            for (VodBean vod : copyData) {
                // Uses the same isBigImage split as the rest of the file, giving big candidates
                // and ordinary items.
                if (isBigImage(vod)) { // 统一使用isBigImage逻辑判断
                    hasBigImageVods.add(vod);
                } else {
                    noBigImageVods.add(vod);
                }
            }

            LogUtils.d("RecommendCategoryViewBinder", "影片分类 - 推荐+海报(大图候选): " + hasBigImageVods.size() + ", 其它: " + noBigImageVods.size());

            // 使用统一的hasBigImage()方法判断是否显示大图
            // 注意：这里使用recommendedVideos而不是当前显示的data
            boolean hasRecommendAndBigImageInAll = hasBigImage(recommendedVideos);
            // The 7-item mode is decided from the whole recommendedVideos cache, not from data.
            // For example, if data has 9 ordinary items and no big candidate but the cache has
            // one, the big slot falls to the third branch below and takes a cache item that is not
            // in data, and 6 ordinary items are then drawn from data.
            LogUtils.d("RecommendCategoryViewBinder", "所有推荐影片中是否有推荐+海报: " + hasRecommendAndBigImageInAll);

            // 只在有推荐+海报文字影片时才显示推荐+海报文字条目
            if (hasRecommendAndBigImageInAll) {
                // 有海报图视频时显示7个（1大图+6普通）

                LogUtils.d("RecommendCategoryViewBinder", "有截图视频，显示7个（1大图+6普通），优先保证有截图影片");

                // 1. 优先选择有截图的影片作为大图
                List<VodBean> unshownHasBigImage = new ArrayList<>();

                for (VodBean vod : hasBigImageVods) {
                    // Among big candidates in data, those whose ID is not in shownIds are
                    // preferred. When refreshFromCache has just cleared shownIds, every candidate
                    // counts as unshown.
                    if (!shownIds.contains(vod.getVodId())) {
                        unshownHasBigImage.add(vod);
                    }
                }

                // random.nextInt(n) needs n > 0; the isEmpty checks before each call guarantee it.
                if (!unshownHasBigImage.isEmpty()) {
                    // 从未显示的有截图影片中随机选择作为大图
                    int randIndex = random.nextInt(unshownHasBigImage.size());
                    selected.add(unshownHasBigImage.get(randIndex));
                    LogUtils.d("RecommendCategoryViewBinder", "选择未显示过的截图影片作为大图");
                } else if (!hasBigImageVods.isEmpty()) {
                    // 如果没有未显示的截图影片，从所有有截图影片中随机选择（允许重复）
                    int randIndex = random.nextInt(hasBigImageVods.size());
                    selected.add(hasBigImageVods.get(randIndex));
                    LogUtils.d("RecommendCategoryViewBinder", "选择已显示过的截图影片作为大图（允许重复）");
                } else {
                    // 从所有推荐影片中查找截图影片（允许重复）
                    List<VodBean> allHasBigImageVods = new ArrayList<>();
                    // Third fallback: searches the full cache, so the chosen big item may not be
                    // in data at all.
                    for (VodBean vod : recommendedVideos) {
                        if (isBigImage(vod)) {
                            allHasBigImageVods.add(vod);
                        }
                    }
                    if (!allHasBigImageVods.isEmpty()) {
                        int randIndex = random.nextInt(allHasBigImageVods.size());
                        selected.add(allHasBigImageVods.get(randIndex));
                        LogUtils.d("RecommendCategoryViewBinder", "从所有推荐影片中选择截图影片作为大图");
                    } else {
                        LogUtils.w("RecommendCategoryViewBinder", "所有推荐影片中都没有截图影片，这不应该发生");
                    }
                }

                // 2. 优先选择未显示过的影片作为普通条目（包括普通图片和无海报图）
                List<VodBean> unshown = new ArrayList<>();
                List<VodBean> shown = new ArrayList<>();

                // Ordinary items are split by whether their ID was already shown, and the unshown
                // ones are placed first in the pool.
                for (VodBean v : noBigImageVods) {
                    // 仅根据是否显示过来区分，普通图片和无海报图都可以显示
                    if (!shownIds.contains(v.getVodId())) {
                        unshown.add(v);
                    } else {
                        shown.add(v);
                    }
                }

                // 优先使用未显示过的影片，不足时从已显示的影片中补充
                List<VodBean> normalVodPool = new ArrayList<>();
                normalVodPool.addAll(unshown); // 优先使用未显示过的影片
                normalVodPool.addAll(shown);   // 不足时从已显示的影片中补充

                // 选择6个普通条目
                int normalCount = Math.min(6, normalVodPool.size());
                // Draws up to 6 items by random index and removes each pick from the pool so no
                // film repeats. With only 4 ordinary items, all 4 are taken and the result has 5
                // entries.
                for (int i = 0; i < normalCount; i++) {
                    int index = random.nextInt(normalVodPool.size());
                    selected.add(normalVodPool.get(index));
                    normalVodPool.remove(index);
                }
                LogUtils.d("RecommendCategoryViewBinder", "普通影片选择 - 未显示: " + unshown.size() + ", 已显示: " + shown.size() + ", 实际选择: " + normalCount);
            } else {
                // 没有推荐+海报文字影片时，显示 6 个普通条目
                LogUtils.d("RecommendCategoryViewBinder", "无截图视频，显示6个普通视频");

                // 对于没有截图的情况，简单地从所有无海报图影片中随机选择
                int selectCount = Math.min(6, noBigImageVods.size());
                // With no big candidate anywhere in the cache, up to 6 ordinary items are drawn
                // without repetition, and big candidates in data are left out.
                for (int i = 0; i < selectCount; i++) {
                    int randIndex = random.nextInt(noBigImageVods.size());
                    selected.add(noBigImageVods.get(randIndex));
                    noBigImageVods.remove(randIndex);
                }
            }

            LogUtils.d("RecommendCategoryViewBinder", "最终选择影片数量: " + selected.size());
            return selected;
        }

        /**
         * 绑定更多/换一换按钮
         */
        public final void bindActions(HomeCategory category) {
            // Runs on every bind. When the category ID differs from the one the holder last held,
            // the holder is reset first, so a recycled holder does not keep another category's
            // cache or request.
            LogUtils.d("RecommendCategoryViewBinder", "设置按钮点击事件，actionButtonsLayout: " + (actionButtonsLayout != null));

            // 保存分类信息
            if (typeId != category.getTypeId()) {
                clearState();
            }
            // shownIds is then rebuilt from fullList on every bind, even for the same category, so
            // the history from earlier refreshes is replaced by the initially bound list.
            typeId = category.getTypeId();
            typeName = category.getCategoryName();

            // 获取当前初始显示的影片ID
            shownIds.clear();
            if (fullList != null) {
                for (VodBean vod : fullList) {
                    shownIds.add(vod.getVodId());
                }
            }

            LogUtils.d("RecommendCategoryViewBinder", "初始显示影片数量: " + shownIds.size() + ", 分类ID: " + typeId);

            // 显示按钮布局
            actionButtonsLayout.setVisibility(View.VISIBLE);

            // 更多按钮文字（去掉“推荐”前缀）
            TextView moreText = actionButtonsLayout.findViewById(R.id.tv_more_text);
            String moreTextContent = category.getCategoryName();
            // Strips a leading two-character "推荐" from the label, e.g. "推荐电影" becomes "更多电影".
            if (moreTextContent != null && moreTextContent.startsWith("推荐")) {
                moreTextContent = moreTextContent.substring(2);
            }
            moreText.setText("更多" + moreTextContent);

            LinearLayout moreButton = actionButtonsLayout.findViewById(R.id.btn_more);
            // Both buttons are looked up in the inflated action row. The refresh icon below is the
            // refresh button's first child cast to ImageView, so that layout must keep an
            // ImageView at index 0.
            LinearLayout refreshButton = actionButtonsLayout.findViewById(R.id.btn_refresh);

            // 直接从布局中获取图标ImageView
            ImageView refreshIcon = (ImageView) refreshButton.getChildAt(0);

            LogUtils.d("RecommendCategoryViewBinder", "按钮查找结果 - moreButton: " + (moreButton != null) + ", refreshButton: " + (refreshButton != null) + ", refreshIcon: " + (refreshIcon != null));

            // 更多按钮点击事件
            moreButton.setOnClickListener(v -> {
                onMoreClick(category, v);
            });

            // 换一换按钮点击事件
            refreshButton.setOnClickListener(v -> {
                // The listeners are replaced on every bind so they capture the category shown now,
                // not one from an earlier use of this holder.
                onRefreshClick(refreshIcon, category, v);
            });

            // 设置按钮布局的顶部间距（负值）
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionButtonsLayout.getLayoutParams();
            // Density is truncated to int before multiplying, e.g. density 2.75 gives -8 * 2 =
            // -16px, which pulls the button row up toward the card content.
            params.topMargin = -8 * (int) (actionButtonsLayout.getResources().getDisplayMetrics().density);
            actionButtonsLayout.setLayoutParams(params);
        }

        /**
         * 更多按钮点击处理
         */
        private void onMoreClick(HomeCategory category, View v) {
            LogUtils.d("RecommendCategoryViewBinder", "更多按钮被点击，分类: " + category.getCategoryName());
            if (actionListener != null) {
                actionListener.onMoreClick(v, category);
            }
        }

        /**
         * 换一换按钮点击处理
         */
        private void onRefreshClick(ImageView refreshIcon, HomeCategory category, View v) {
            // The icon starts spinning immediately; the actual refresh runs 200ms later on the UI
            // thread via postDelayed. The listener is told right after loadMore returns, which on
            // the network path is before new items arrive. The catch covers only the animation
            // load and post; exceptions inside the delayed block are thrown later, outside it.
            LogUtils.d("RecommendCategoryViewBinder", "换一换按钮被点击");

            try {
                // 添加旋转动画效果
                Animation rotate = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_refresh);
                refreshIcon.startAnimation(rotate);

                // 延迟执行刷新
                v.postDelayed(() -> {
                    // 加载更多数据（从缓存、API或本地数据）
                    loadMore(category);

                    // 调用刷新回调（如果有）
                    if (actionListener != null) {
                        actionListener.onRefreshClick(v, category);
                    }
                }, 200); // 延迟200ms执行

            } catch (Exception e) {
                LogUtils.e("RecommendCategoryViewBinder", "换一换执行出错: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * 换一换：加载更多推荐影片
         */
        public final void loadMore(HomeCategory category) {
            // 检查分类ID是否有效
            if (typeId == 0) {
                // typeId 0 means no category ID was bound, so only the local list is reshuffled.
                LogUtils.e("RecommendCategoryViewBinder", "分类ID无效，使用本地数据进行换一换");
                refreshLocal(category);
                return;
            }

            // 如果缓存的推荐影片比已显示的多出7个以上，直接从缓存中随机选择，不再访问API
            if (recommendedVideos.size() > shownIds.size() + 7) {
                // Example: 30 cached with 14 shown gives 30 > 21, so the cache is reused. With 24
                // shown, 30 > 31 fails and a new fetch starts.
                LogUtils.d("RecommendCategoryViewBinder", "使用已缓存的推荐影片进行换一换，总数: " + recommendedVideos.size());
                refreshFromCache(category);
                return;
            }

            LogUtils.d("RecommendCategoryViewBinder", "从API获取更多推荐影片，分类ID: " + typeId);

            // 取消之前的请求
            if (pendingRequest != null && !pendingRequest.isDisposed()) {
                // Disposing the previous chain first stops two overlapping fetches from both
                // writing recommendedVideos and the grid.
                pendingRequest.dispose();
            }

            // 创建API实例
            VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);

            // 检查API是否可用
            if (ApiGuard.isUnavailable(vodApi)) {
                // If ApiGuard reports the service unavailable, the local list is used instead of
                // making a request.
                LogUtils.e("RecommendCategoryViewBinder", "服务不可用，使用本地数据进行换一换");
                refreshLocal(category);
                return;
            }

            // 开始分页请求
            requestPage(vodApi, typeId, category, 1, new ArrayList<>());
        }

        /**
         * 请求推荐影片API数据的分页请求
         * @param vodApi API实例
         * @param typeId 分类ID
         * @param category 分类信息
         * @param page 当前页号
         * @param allRecommendedVideos 累积收集的所有推荐影片
         */
        public final void requestPage(VodApi vodApi, int typeId, HomeCategory category, int page, List<VodBean> allRecommendedVideos) {
            // Collects up to 30 films across at most 3 pages of 30, recursing with page + 1 and
            // the same accumulator list. pendingRequest is reassigned for each page, so clearState
            // or loadMore can cancel whichever page is in flight.
            int targetVideoCount = 30; // 最多收集30个影片
            int pageSize = 30; // 每页30个
            int maxPages = 3; // 最多请求3页

            // The request runs on the IO scheduler and results are observed on the main thread, so
            // the callbacks that change recommendedVideos and the adapter run on the UI thread.
            pendingRequest = vodApi.listMoviesRecommended(
                    typeId,      // 根据当前分类的 typeId 获取推荐影片
                    page,        // 当前页码
                    pageSize,    // 每页30个影片（用于累积收集）
                    "",
                    "latest",
                    1,
                    "",
                    ""
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onTerminateDetach()
                    .retryWhen(new RetryWithDelay(2, 2))
                    .subscribe(
                            pageResult -> {
                                // 在主线程刷新UI
                                if (pageResult == null || !pageResult.isSuccess()) {
                                    // 请求失败或无数据
                                    if (!allRecommendedVideos.isEmpty()) {
                                        // 使用已收集的所有影片
                                        recommendedVideos.clear();
                                        // A failed or unsuccessful page still keeps what earlier
                                        // pages collected: the accumulator replaces the cache and
                                        // the refresh draws from it. If nothing was collected, the
                                        // local list is used.
                                        recommendedVideos.addAll(allRecommendedVideos);
                                        refreshFromCache(category);
                                    } else {
                                        // 没有收集到任何影片，使用本地数据
                                        refreshLocal(category);
                                    }
                                    return;
                                }

                                // 获取当前页的影片列表
                                List<VodBean> pageVideos = pageResult.getData().getList();
                                // A null or empty page list ends collection the same way as a
                                // failed page.
                                if (pageVideos == null || pageVideos.isEmpty()) {
                                    if (!allRecommendedVideos.isEmpty()) {
                                        // 使用已收集的所有影片
                                        recommendedVideos.clear();
                                        recommendedVideos.addAll(allRecommendedVideos);
                                        refreshFromCache(category);
                                    } else {
                                        // 没有收集到任何影片，使用本地数据
                                        refreshLocal(category);
                                    }
                                    return;
                                }

                                // 将当前页的影片添加到展示列表中
                                for (VodBean vod : pageVideos) {
                                    // Stops adding once the accumulator holds 30, e.g. with 20
                                    // already collected, a page of 30 adds only 10.
                                    if (allRecommendedVideos.size() >= targetVideoCount) {
                                        break; // 已经收集够了
                                    }
                                    allRecommendedVideos.add(vod);
                                }

                                // 如果还没收集到足够的影片，且有下一页，继续请求
                                if (allRecommendedVideos.size() < targetVideoCount && pageVideos.size() >= pageSize && page < maxPages) {
                                    // Another page is requested only if fewer than 30 films are
                                    // collected, the current page was full (at least pageSize
                                    // items), and fewer than 3 pages have been fetched.
                                    requestPage(vodApi, typeId, category, page + 1, allRecommendedVideos);
                                } else {

                                    LogUtils.d("RecommendCategoryViewBinder", "分页获取完成，总共获取到推荐影片: " + allRecommendedVideos.size());

                                    // 缓存所有收集到的推荐影片
                                    recommendedVideos.clear();
                                    // The cache is replaced, not appended to, so a new fetch
                                    // discards the previously cached recommendations.
                                    recommendedVideos.addAll(allRecommendedVideos);

                                    // 从缓存中随机选择影片显示
                                    refreshFromCache(category);
                                }
                            },
                            error -> {
                                LogUtils.e("RecommendCategoryViewBinder", "分页获取推荐影片失败: " + error.getMessage());


                                // 请求失败：有已收集影片时使用它们，否则使用本地数据
                                if (!allRecommendedVideos.isEmpty()) {
                                    // Same fallback as an unsuccessful response: use what was
                                    // collected, else the local list.
                                    recommendedVideos.clear();
                                    recommendedVideos.addAll(allRecommendedVideos);
                                    refreshFromCache(category);
                                } else {
                                    refreshLocal(category);
                                }
                            }
                    );
        }

        /**
         * 本地刷新（从已加载的分类数据中随机选择，用于分类ID无效、服务不可用或缓存不足时）
         */
        public final void refreshLocal(HomeCategory category) {
            // Reshuffles the bound fullList; unlike refreshFromCache, it does not add its picks to
            // shownIds. It needs at least 7 items when fullList has a big candidate and 6
            // otherwise; below that, the grid is left unchanged.
            LogUtils.d("RecommendCategoryViewBinder", "换一换按钮点击，fullList大小: " + (fullList != null ? fullList.size() : 0));

            // 如果没有数据，直接返回
            if (fullList == null || fullList.isEmpty()) {
                LogUtils.d("RecommendCategoryViewBinder", "影片列表为空，跳过刷新");
                return;
            }

            // 重新从fullList中随机选择新的影片显示，使用与bindActions()相同的判断逻辑
            boolean hasBig = hasBigImage(fullList);
            int targetCount = hasBig ? 7 : 6; // 有截图影片显示推荐+海报，总共7项；否则显示6项
            LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 需要影片数量: " + targetCount + " (推荐+海报大图: " + hasBig + ")");

            // 如果影片数量不足，跳过刷新
            if (fullList.size() < targetCount) {
                LogUtils.d("RecommendCategoryViewBinder", "影片数量不足，跳过刷新");
                return;
            }

            // 创建 big_thumbnail 和普通 ItemData 列表（使用与bindActions相同的区分逻辑）
            List<VodBean> bigImageVods = new ArrayList<>();
            List<VodBean> noBigImageVods = new ArrayList<>();

            // 使用统一的区分逻辑：推荐+海报为大图，其它为普通条目
            for (VodBean vod : fullList) {
                if (isBigImage(vod)) {
                    bigImageVods.add(vod);
                } else {
                    noBigImageVods.add(vod);
                }
            }

            LogUtils.d("RecommendCategoryViewBinder", "分类结果 - 大图候选: " + bigImageVods.size() + ", 普通影片: " + noBigImageVods.size());

            // 随机选择影片
            List<VodBean> selectedVods = new ArrayList<>();

            // Seven-item mode: one big candidate, preferring unshown ones, plus up to six ordinary
            // items taken from a shuffled pool of unshown and shown ordinary films.
            if (hasBig && !bigImageVods.isEmpty()) {
                // 有截图时：总共显示7项（1个大图+6个普通），优先保证有截图影片

                LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 有截图视频，显示7个（1大图+6普通），优先保证有截图影片");

                // 1. 优先选择有截图的影片作为大图（未显示过的优先）
                List<VodBean> unshownBigImageVods = new ArrayList<>();

                for (VodBean vod : bigImageVods) {
                    if (!shownIds.contains(vod.getVodId())) {
                        unshownBigImageVods.add(vod);
                    }
                }

                // 选择一个有截图的影片作为大图
                if (!unshownBigImageVods.isEmpty()) {
                    // 从未显示过的有截图影片中随机选择一个（保持随机性）
                    Collections.shuffle(unshownBigImageVods, new Random());
                    // Shuffling and then taking index 0 is a uniform random pick. The shuffle
                    // reorders only lists local to this method.
                    selectedVods.add(unshownBigImageVods.get(0));
                    LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 选择未显示过的截图影片作为大图");
                } else {
                    // 如果没有未显示过的影片，允许重复显示
                    Collections.shuffle(bigImageVods, new Random());
                    selectedVods.add(bigImageVods.get(0));
                    LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 选择已显示过的截图影片作为大图（允许重复）");
                }

                // 2. 优先选择未显示过的影片作为普通条目（包括普通图片和无海报图）
                List<VodBean> unshownNoBigImageVods = new ArrayList<>();
                List<VodBean> shownNoBigImageVods = new ArrayList<>();

                for (VodBean v : noBigImageVods) {
                    // 仅根据是否显示过来区分，普通图片和无海报图都可以显示
                    if (!shownIds.contains(v.getVodId())) {
                        unshownNoBigImageVods.add(v);
                    } else {
                        shownNoBigImageVods.add(v);
                    }
                }

                // 优先使用未显示过的影片，不足时从已显示的影片中补充
                List<VodBean> normalVodPool = new ArrayList<>();
                normalVodPool.addAll(unshownNoBigImageVods); // 优先使用未显示过的
                normalVodPool.addAll(shownNoBigImageVods);   // 不足时从已显示的中补充

                // 随机选择6个普通条目
                Collections.shuffle(normalVodPool, new Random());
                int normalCount = Math.min(6, normalVodPool.size());
                for (int i = 0; i < normalCount; i++) {
                    selectedVods.add(normalVodPool.get(i));
                }
                LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 普通影片选择 - 未显示: " + unshownNoBigImageVods.size() + ", 已显示: " + shownNoBigImageVods.size() + ", 实际选择: " + normalCount);
            } else {
                // 没有大图时，显示6个普通条目
                LogUtils.d("RecommendCategoryViewBinder", "本地换一换 - 无截图视频，显示6个普通视频");
                Collections.shuffle(noBigImageVods, new Random());
                // subList is bounded by min(6, size), so with only 4 ordinary items all 4 are
                // shown.
                selectedVods.addAll(noBigImageVods.subList(0, Math.min(6, noBigImageVods.size())));
            }

            LogUtils.d("RecommendCategoryViewBinder", "本地换一换结果 - 大图候选: " + bigImageVods.size() + ", 普通影片: " + noBigImageVods.size() + ", 最终列表: " + selectedVods.size());

            // 显示新的影片列表
            showItems(selectedVods, true);
        }

        /**
         * 从缓存中随机选择影片进行刷新
         * @param category 分类信息
         */
        public final void refreshFromCache(HomeCategory category) {
            // 从所有收集到的推荐影片中随机选择显示
            List<VodBean> allRecommendedVods = recommendedVideos;

            // Draws from the fetched cache and falls back to refreshLocal when the cache is empty.
            if (allRecommendedVods.isEmpty()) {
                // 所有推荐影片为空，使用本地数据
                LogUtils.w("RecommendCategoryViewBinder", "所有推荐影片为空，使用本地数据");
                refreshLocal(category);
                return;
            }

            LogUtils.d("RecommendCategoryViewBinder", "换一换 - 所有推荐影片: " + allRecommendedVods.size() + ", 已显示: " + shownIds.size());

            // 从所有推荐影片中过滤掉已经显示的影片，保证每次换一换都从未显示的影片中选择
            List<VodBean> unshownVods = new ArrayList<>();
            for (VodBean vod : allRecommendedVods) {
                // Filters out IDs already displayed, so consecutive refreshes show different films
                // while enough remain.
                if (!shownIds.contains(vod.getVodId())) {
                    unshownVods.add(vod);
                }
            }

            LogUtils.d("RecommendCategoryViewBinder", "未显示过的影片数量: " + unshownVods.size());

            // 检查影片列表中是否有海报图
            boolean hasBig = hasBigImage(allRecommendedVods);
            // The 7-or-6 target is based on the whole cache, matching the test inside pickRandom.
            int targetCount = hasBig ? 7 : 6;

            LogUtils.d("RecommendCategoryViewBinder", "需要影片数量: " + targetCount + " (推荐+海报大图: " + hasBig + ", 检查范围: 所有推荐影片)");

            // 如果未显示过的影片不足，重置已显示列表
            if (unshownVods.size() < targetCount) {
                LogUtils.d("RecommendCategoryViewBinder", "未显示影片不足，重置已显示列表");
                // Example: 30 cached films with big candidates present and 25 shown leave 5
                // unshown, which is below 7, so shownIds is cleared and all 30 become candidates
                // again.
                shownIds.clear();
                unshownVods = new ArrayList<>(allRecommendedVods); // 使用所有影片重新选择
            }

            // 如果还是不足，使用本地数据
            if (unshownVods.size() < targetCount) {
                // Reached only when the whole cache holds fewer films than the target, e.g. 5
                // fetched films against a target of 6 or 7.
                LogUtils.w("RecommendCategoryViewBinder", "推荐影片总数不足，使用本地数据");
                refreshLocal(category);
                return;
            }

            // 随机选择targetCount个推荐影片
            List<VodBean> selectedVods = pickRandom(unshownVods, targetCount);

            // 记录新显示的影片ID
            for (VodBean vod : selectedVods) {
                // Adding the picks to shownIds lets the next refresh skip them, and makes
                // loadMore's cache test fail sooner as more films are seen.
                shownIds.add(vod.getVodId());
            }

            LogUtils.d("RecommendCategoryViewBinder", "换一换完成 - 新显示影片: " + selectedVods.size() + ", 总已显示: " + shownIds.size());

            // 显示新的影片列表（从缓存刷新时不限制数量）
            showItems(selectedVods, false);
        }

        /**
         * 显示新的影片列表到指定的区域
         * @param vods 影片列表
         * @param limitCount 是否限制最多显示6个普通影片
         */
        public void showItems(List<VodBean> vods, boolean limitCount) {
            // A null or empty list returns early and leaves the grid showing its previous items.
            if (vods == null || vods.isEmpty()) {
                return;
            }

            // 构建ItemData列表，在换一换时保持与bindActions相同的布局
            List<ItemData> items = new ArrayList<>();

            // 分离有截图和无截图的影片（使用与bindActions相同的逻辑）
            List<VodBean> noPosterVods = new ArrayList<>(); // 无截图
            List<VodBean> hasPosterVods = new ArrayList<>(); // 有截图
            VodBean topBigImage = null; // 置顶推荐+截图文字

            // 使用已定义的 isBigImage 方法进行分类，保持与 bindActions 一致
            for (VodBean vod : vods) {
                if (isBigImage(vod)) {
                    hasPosterVods.add(vod);
                } else {
                    noPosterVods.add(vod);
                }
            }

            // 从有截图影片中选择一个作为置顶大图（优先级最高的）
            if (!hasPosterVods.isEmpty()) {
                // Sorts big candidates by rank, highest first. Only the top one is displayed; the
                // other big candidates are not shown at all. For ranks 3, 9 and 5, the rank-9 item
                // becomes the full-width header.
                Collections.sort(hasPosterVods, new Comparator<VodBean>() {
                    @Override
                    public int compare(VodBean o1, VodBean o2) {
                        return Integer.compare(o2.getRank(), o1.getRank());
                    }
                });
                topBigImage = hasPosterVods.get(0);
            }

            // 添加置顶大图（如果有）
            if (topBigImage != null) {
                // The big item, if any, is placed first, so it occupies the grid's first row.
                items.add(new ItemData(topBigImage, TYPE_BIG_THUMBNAIL));
            }

            // 添加普通影片
            List<VodBean> listToAdd = limitCount && noPosterVods.size() > 6 ?
                    noPosterVods.subList(0, 6) : noPosterVods;

            // With limitCount true, at most the first 6 ordinary items in input order are added;
            // with false, all of them are. refreshFromCache passes false because pickRandom
            // already bounds the count.
            for (VodBean vod : listToAdd) {
                items.add(new ItemData(vod, TYPE_CHILD));
            }

            // 更新 Adapter 并设置数据
            adapter.setItems(items);
            // notifyDataSetChanged rebinds the whole inner grid, and the span lookup re-reads view
            // types from the new list.
            adapter.notifyDataSetChanged();
        }

        // 清理请求和缓存状态
        public void clearState() {
            // Disposes any running fetch and clears the cache and shown IDs; bindActions calls it
            // when the holder receives a category with a different ID. typeId and fullList are not
            // reset here.
            if (pendingRequest != null && !pendingRequest.isDisposed()) {
                pendingRequest.dispose();
                pendingRequest = null;
            }
            if (recommendedVideos != null) {
                recommendedVideos.clear();
            }
            if (shownIds != null) {
                shownIds.clear();
            }
        }

    }
}
