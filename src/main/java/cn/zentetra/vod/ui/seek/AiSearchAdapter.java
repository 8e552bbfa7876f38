/*
 * Feeds a RecyclerView with an optional AI answer bubble at adapter position 0, then search
 * results split by publish state into three groups: playable, pending, and everything else. The
 * last two groups each start with a title row, and an optional load-state footer row ends the
 * list. setData and classifyItem fill the three group lists. The position helpers (headerCount,
 * unreleasedStart, comingSoonHeaderPosition and the rest) turn those list sizes into row
 * boundaries that getItemCount, getItemViewType, onBindViewHolder and the insert notifications all
 * share, so they must agree. The bubble is driven by an AiAnswerContent, whose expand state and
 * typing progress live on the content object; a main-thread Handler in the bubble's holder runs
 * the typewriter, which is cancelled on recycle or detach and resumed on reattach.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.session.TagStyler;
import app.session.TextNormalizer;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.blankj.utilcode.util.StringUtils;

import androidx.annotation.NonNull;

import e5.EpisodeGroupMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import listener.ItemClickListener;

import app.ui.MarkdownSpans;
import app.ui.RequestMovieDialog;
import app.ui.VodTagHelper;

/**
 * AI 搜索结果适配器
 * 顶部为 AI 回答气泡，下面按发布状态分组显示搜索结果：
 * 1. 已上架影片 - 可播放
 * 2. 待审核影片
 * 3. 其他发布状态的影片
 */
public class AiSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder. Both title
     * rows share TYPE_UNRELEASED_TITLE and both non-playable groups share TYPE_UNRELEASED_RESULT,
     * so bindUnreleasedTitle tells the two titles apart by position.
     */
    public static final int TYPE_SEEK_RESULT = 0;        // 正常搜索结果
    public static final int TYPE_UNRELEASED_RESULT = 1;  // 未上架影片
    public static final int TYPE_UNRELEASED_TITLE = 2;   // "发布状态"标题
    public static final int TYPE_LOAD_MORE = 3;          // 加载更多
    public static final int TYPE_LOAD_MORE_END = 4;      // 已加载全部
    public static final int TYPE_AI_ANSWER = 5;

    /**
     * Shared by the bubble layout and the answer text. bindAiAnswer attaches it only when the
     * current answer is clickable, and both views carry the answer's tag for the listener to read.
     */
    public View.OnClickListener bubbleClickListener;

    /**
     * Every item passed to setData, in arrival order, including nulls that classifyItem drops;
     * only the three group lists below decide what is shown.
     */
    public final List<VodBean> allItems = new ArrayList<>();
    /**
     * Items with status 2 and published 1. These rows come first after the bubble and bind as
     * TYPE_SEEK_RESULT with the normal item click.
     */
    public final List<VodBean> releasedItems = new ArrayList<>();      // 已上架的正常结果区
    /**
     * Status 1 items; when non-empty they get a title row at data position releasedCount().
     */
    public final List<VodBean> unreleasedItems = new ArrayList<>();   // 待审核
    /**
     * Every non-null item matching neither rule above; its title row sits directly after the
     * pending group's last row.
     */
    public final List<VodBean> comingSoonItems = new ArrayList<>();   // 草稿/已下线/已发布未上架等

    public ItemClickListener itemClickListener;
    public EpisodeGroupMapper.OnLoadMoreListener loadMoreListener;
    /**
     * Receives taps on the recommended films inside the AI bubble, separately from
     * itemClickListener, which handles ordinary result rows.
     */
    public ItemClickListener recommendClickListener;
    // 0：加载中，2：不显示底部项，其它：已加载全部
    public int loadState = 2;
    /**
     * Kept trimmed by setKeyword. highlightKeyword colours matches of it, and requestMovie falls
     * back to it when there is no recognised title.
     */
    public String keyword = "";
    /**
     * When non-null it occupies adapter position 0 and shifts every other row down by one through
     * headerCount().
     */
    public AiAnswerContent aiAnswer;

    /**
     * 字符截断，超出添加省略号
     */
    public static String ellipsize(String text, int maxChars) {
        // Null or empty input gives an empty string, never null.
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        if (text.length() <= maxChars) {
            return text;
        }
        // Only reached when the text is longer than the limit; a limit of 3 or less, including
        // zero or negative, leaves room for nothing but the dots.
        if (maxChars <= 3) {
            return "...";
        }
        // Keeps maxChars - 3 characters so the result, dots included, is exactly maxChars long;
        // for example "abcdefghij" with maxChars 8 becomes "abcde...".
        return text.substring(0, maxChars - 3) + "...";
    }

    public void setBubbleClickListener(View.OnClickListener listener) {
        this.bubbleClickListener = listener;
    }

    /**
     * 设置 AI 回答；传入同一对象时不刷新
     */
    public void setAiAnswer(AiAnswerContent answer) {
        // Reference comparison, so a different object with equal values still triggers a refresh.
        if(this.aiAnswer == answer)
            return;
        this.aiAnswer = answer;
        // A full refresh is used because adding or removing the answer changes headerCount() and
        // so shifts every row position.
        notifyDataSetChanged();
    }

    /**
     * 推荐影片的点击回调
     */
    public void setRecommendClickListener(ItemClickListener listener) {
        this.recommendClickListener = listener;
    }

    /**
     * Builds the one-line synopsis for a result row: the trimmed summary, or the content when the
     * summary is null or blank, then stripped of HTML, whitespace-collapsed, cut to 80 characters
     * and wrapped in the prefix string. A null item or an empty result gives the "none" label
     * instead.
     */
    public static String synopsisOf(VodBean item) {
        if (item == null) {
            return StringUtils.getString(R.string.label_synopsis_none);
        }
        String synopsis = item.getSummary();
        if (synopsis != null) {
            synopsis = synopsis.trim();
        }
        if (TextUtils.isEmpty(synopsis)) {
            synopsis = item.getContent();
        }
        // stripHtml returns an empty string for null or empty input, which the emptiness check
        // below turns into the "none" label.
        synopsis = stripHtml(synopsis);
        if (synopsis != null) {
            // Collapsing whitespace runs, such as the line breaks Html.fromHtml produces for
            // paragraphs, keeps the synopsis on a single line before it is cut to 80 characters.
            synopsis = synopsis.trim().replaceAll("\\s+", " ");
        }
        if (TextUtils.isEmpty(synopsis)) {
            return StringUtils.getString(R.string.label_synopsis_none);
        }
        return StringUtils.getString(R.string.label_synopsis_prefix, ellipsize(synopsis, 80));
    }

    /**
     * Converts HTML to plain text with the legacy parsing mode. If parsing throws, a regular
     * expression removes anything between angle brackets instead, which leaves entities such as
     * &amp; as they are.
     */
    public static String stripHtml(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        try {
            return Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY).toString();
        } catch (Exception e) {
            return input.replaceAll("<[^>]+>", "");
        }
    }

    public static String yearLabelOf(VodBean item) {
        if (item == null) return StringUtils.getString(R.string.label_year_unknown);
        String year = item.getVodYear();
        if (year != null) {
            year = year.trim();
        }
        // "0" is treated like a missing year, so a zero year shows the unknown label rather than
        // the number 0.
        if (TextUtils.isEmpty(year) || "0".equals(year)) {
            return StringUtils.getString(R.string.label_year_unknown);
        }
        return StringUtils.getString(R.string.label_year_prefix, year);
    }

    /**
     * Maps a film id to its adapter position by scanning the released, pending and other groups in
     * display order, adding the bubble offset plus the group's start. If an id appears twice the
     * first match wins. Non-positive ids, or no match, give -1.
     */
    public int positionOfVod(int vodId) {
        if (vodId <= 0) return -1;
        for (int i = 0; i < releasedItems.size(); i++) {
            VodBean vodBean = releasedItems.get(i);
            if (vodBean != null && vodBean.getVodId() == vodId) {
                return headerCount() + i;
            }
        }
        if (hasUnreleased()) {
            for (int i = 0; i < unreleasedItems.size(); i++) {
                VodBean vodBean = unreleasedItems.get(i);
                if (vodBean != null && vodBean.getVodId() == vodId) {
                    // unreleasedStart() already includes the title row; with the bubble shown and
                    // 3 released films, the first pending film is at 1 + 4 + 0 = 5.
                    return headerCount() + unreleasedStart() + i;
                }
            }
        }
        if (hasComingSoon()) {
            for (int i = 0; i < comingSoonItems.size(); i++) {
                VodBean vodBean = comingSoonItems.get(i);
                if (vodBean != null && vodBean.getVodId() == vodId) {
                    return headerCount() + comingSoonStart() + i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the film at an adapter position, or null for the bubble row, either title row and
     * the footer. Released positions are answered directly; getItemAtPosition answers only inside
     * the two non-playable film ranges.
     */
    public VodBean getItemAt(int adapterPosition) {
        int dataPosition = adapterPosition - headerCount();
        if (dataPosition < 0) {
            return null;
        }
        if (dataPosition < releasedItems.size()) {
            return releasedItems.get(dataPosition);
        }
        return getItemAtPosition(dataPosition);
    }

    /**
     * 设置数据。
     *
     * isLoadMore 为 false 时替换全部数据，否则追加。
     * 按发布状态字段把影片分为三组：
     * <pre>
     * [已上架影片 status=2 且 published=1]
     *
     * [待审核 status=1]
     *
     * [其他发布状态]
     * </pre>
     */
    public void setData(List<VodBean> items, boolean isLoadMore) {
        // A null list is ignored in both modes, so it neither clears nor appends.
        if (items == null) return;
        // Replace mode: every group is rebuilt from scratch and the whole list is refreshed.
        if (!isLoadMore) {
            allItems.clear();
            releasedItems.clear();
            unreleasedItems.clear();
            comingSoonItems.clear();
            allItems.addAll(items);
            for (VodBean item : items) {
                classifyItem(item);
            }
            notifyDataSetChanged();
        } else {
            // An empty append changes nothing and sends no notifications.
            if (items.isEmpty()) return;
            // Old sizes and group presence are captured before classifying, so the notifications
            // below can tell new rows from existing ones and know whether a title row appears for
            // the first time.
            int oldReleasedCount = releasedItems.size();
            int oldUnreleasedCount = unreleasedItems.size();
            int oldComingSoonCount = comingSoonItems.size();
            boolean hadUnreleased = hasUnreleased();
            boolean hadComingSoon = hasComingSoon();

            allItems.addAll(items);
            for (VodBean item : items) {
                classifyItem(item);
            }

            int newReleased = releasedItems.size() - oldReleasedCount;
            int newUnreleased = unreleasedItems.size() - oldUnreleasedCount;
            int newComingSoon = comingSoonItems.size() - oldComingSoonCount;

            // Positions are computed against the final layout and notified group by group in
            // ascending order, matching how RecyclerView applies consecutive inserts. For example,
            // with the bubble shown, 3 released, no pending and 2 other films, appending 2
            // released, 1 pending and 1 other gives inserts at 4 (2 rows), at 6 (title plus film,
            // 2 rows) and at 11 (1 row).
            if (newReleased > 0) {
                notifyItemRangeInserted(headerCount() + oldReleasedCount, newReleased);
            }
            if (newUnreleased > 0) {
                if (!hadUnreleased) {
                    // The first pending films also bring their title row, hence the extra 1.
                    // releasedCount() already includes films appended in this call, so the title
                    // lands right after them.
                    notifyItemRangeInserted(headerCount() + releasedCount(), newUnreleased + 1);
                } else {
                    notifyItemRangeInserted(headerCount() + unreleasedStart() + oldUnreleasedCount, newUnreleased);
                }
            }
            if (newComingSoon > 0) {
                if (!hadComingSoon) {
                    // Likewise, the first other-status films add their title row at
                    // comingSoonHeaderPosition(), which is computed after the pending group has
                    // grown.
                    notifyItemRangeInserted(headerCount() + comingSoonHeaderPosition(), newComingSoon + 1);
                } else {
                    notifyItemRangeInserted(headerCount() + comingSoonStart() + oldComingSoonCount, newComingSoon);
                }
            }
        }
    }

    /**
     * Updates the footer row, which exists only while there is at least one content row and the
     * state is not 2. With no content rows there is no footer position to target, so a full
     * refresh is sent. Otherwise the footer sits right after the last content row: with the bubble
     * shown and 5 content rows it is adapter position 6. It is inserted when the state leaves 2,
     * removed when it becomes 2, and rebound on any other change.
     */
    public void setLoadState(int loadState) {
        int oldLoadState = this.loadState;
        this.loadState = loadState;
        int itemCount = extraItemCount();
        if (itemCount == 0) {
            notifyDataSetChanged();
            return;
        }
        int position = headerCount() + itemCount;
        if (oldLoadState == 2 && loadState != 2) {
            notifyItemInserted(position);
        } else if (oldLoadState != 2 && loadState == 2) {
            notifyItemRemoved(position);
        } else if (oldLoadState != loadState) {
            notifyItemChanged(position);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setLoadMoreListener(EpisodeGroupMapper.OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setKeyword(String keyword) {
        // Null becomes an empty string, which turns highlighting off in highlightKeyword.
        this.keyword = keyword != null ? keyword.trim() : "";
    }

    @Override
    public int getItemCount() {
        int itemCount = extraItemCount();
        if (itemCount != 0 && loadState != 2) {
            itemCount++;
        }

        int contentStart = headerCount();
        return contentStart + itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks row kinds in layout order: bubble, released films, pending title and films,
        // other-status title and films, then the footer, whose type follows loadState. For
        // example, with the bubble shown and 3 released, 2 pending and 1 other film: positions 1-3
        // are results, 4 is a title, 5-6 are pending films, 7 is a title, 8 is an other film and 9
        // is the footer.
        if (hasAiAnswer() && position == 0) {
            return TYPE_AI_ANSWER;
        }
        int dataPosition = position - headerCount();
        if (dataPosition < releasedItems.size()) {
            return TYPE_SEEK_RESULT;
        }
        if (hasUnreleased() && dataPosition == releasedCount()) {
            return TYPE_UNRELEASED_TITLE;
        }
        if (hasUnreleased() && dataPosition >= unreleasedStart() && dataPosition < unreleasedEnd()) {
            return TYPE_UNRELEASED_RESULT;
        }
        if (hasComingSoon() && dataPosition == comingSoonHeaderPosition()) {
            return TYPE_UNRELEASED_TITLE;
        }
        if (hasComingSoon() && dataPosition >= comingSoonStart() && dataPosition < comingSoonEnd()) {
            return TYPE_UNRELEASED_RESULT;
        }
        if (position == headerCount() + extraItemCount()) {
            switch (loadState) {
                case 0:
                    return TYPE_LOAD_MORE;
                case 2:
                    return TYPE_SEEK_RESULT;
                default:
                    return TYPE_LOAD_MORE_END;
            }
        } else {
            return TYPE_SEEK_RESULT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder; any unexpected type falls through to the
        // end-of-list footer.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_AI_ANSWER:
                return new AiAnswerViewHolder(inflater.inflate(R.layout.item_search_ai_answer, parent, false));
            case TYPE_SEEK_RESULT:
                return new SeekResultViewHolder(inflater.inflate(R.layout.item_seek_result, parent, false));
            case TYPE_UNRELEASED_TITLE:
                return new UnreleasedTitleViewHolder(inflater.inflate(R.layout.item_unreleased_title, parent, false));
            case TYPE_UNRELEASED_RESULT:
                return new UnreleasedResultViewHolder(inflater.inflate(R.layout.item_seek_result_unreleased, parent, false));
            case TYPE_LOAD_MORE:
                return new LoadMoreViewHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
            case TYPE_LOAD_MORE_END:
            default:
                return new LoadMoreEndViewHolder(inflater.inflate(R.layout.layout_load_more_end, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class rather than the view type. Released rows index
        // releasedItems directly; the non-playable rows go through getItemAtPosition and are left
        // unbound if it returns null. The end footer has nothing to bind.
        if (holder instanceof AiAnswerViewHolder) {
            bindAiAnswer((AiAnswerViewHolder) holder);
            return;
        }
        int dataPosition = position - headerCount();
        if (holder instanceof SeekResultViewHolder) {
            VodBean vod = releasedItems.get(dataPosition);
            bindSeekResult((SeekResultViewHolder) holder, vod);
            bindItemClick(holder, vod);
        } else if (holder instanceof UnreleasedTitleViewHolder) {
            bindUnreleasedTitle((UnreleasedTitleViewHolder) holder);
        } else if (holder instanceof UnreleasedResultViewHolder) {
            VodBean vod = getItemAtPosition(dataPosition);
            if (vod != null) {
                UnreleasedResultViewHolder unreleasedHolder = (UnreleasedResultViewHolder) holder;
                bindUnreleasedResult(unreleasedHolder, vod);
                bindUnreleasedClicks(unreleasedHolder, vod);
            }
        } else if (holder instanceof LoadMoreViewHolder) {
            bindLoadMore((LoadMoreViewHolder) holder);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops the typing loop, any pending callback and the dot animation, so a recycled bubble
        // holder no longer writes into its views.
        if (holder instanceof AiAnswerViewHolder) {
            ((AiAnswerViewHolder) holder).releaseCallbacks();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Detaching also cancels the typing loop. The progress typed so far stays in the answer's
        // typedChars for onViewAttachedToWindow to resume from.
        if (holder instanceof AiAnswerViewHolder) {
            ((AiAnswerViewHolder) holder).releaseCallbacks();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A bubble reattached without a rebind resumes typing or the loading dots.
        if (holder instanceof AiAnswerViewHolder) {
            AiAnswerViewHolder answerHolder = (AiAnswerViewHolder) holder;
            // A null typingRunnable means no loop is scheduled. Rebinding restarts typewriteAnswer
            // from aiAnswer.typedChars, so text typed before the detach is not typed again, and a
            // complete answer is not rebound at all.
            if (answerHolder.typingRunnable == null && aiAnswer != null
                    && (aiAnswer.loading || !aiAnswer.fullyShown)) {
                bindAiAnswer(answerHolder);
            }
        }
    }

    /**
     * Binds the bubble from the current aiAnswer in one of three modes. Loading shows the dots and
     * a placeholder. A finished or failed answer renders the full markdown at once. Otherwise the
     * answer is typed out, and the extras appear when typing ends. Callbacks are released first so
     * a loop from an earlier bind cannot keep writing into the same holder.
     */
    public final void bindAiAnswer(AiAnswerViewHolder holder) {
        AiAnswerContent content = aiAnswer;
        if (content == null) return;
        holder.releaseCallbacks();

        holder.bubbleLayout.setVisibility(View.VISIBLE);
        Context ctx = holder.itemView.getContext();

        // The loading layout hides every answer extra and empties the recommendation rows, then
        // returns before any expand or click wiring.
        if (content.loading) {
            if (holder.badgeText != null) holder.badgeText.setVisibility(View.VISIBLE);
            holder.titleText.setText("正在生成回答");

            if (holder.loadingDots != null) {
                holder.loadingDots.setVisibility(View.VISIBLE);
                holder.loadingDots.startAnimation();
            }

            holder.answerText.setVisibility(View.VISIBLE);
            holder.answerText.setTextColor(ContextCompat.getColor(ctx, R.color.color_text_tertiary));
            if (holder.answerGradient != null) holder.answerGradient.setVisibility(View.GONE);
            holder.expandText.setVisibility(View.GONE);
            holder.recognizedText.setVisibility(View.GONE);
            holder.notCatalogText.setVisibility(View.GONE);

            if (holder.recommendSection != null) {
                holder.recommendSection.setVisibility(View.GONE);
            }
            if (holder.recommendTitleText != null) {
                holder.recommendTitleText.setVisibility(View.GONE);
            }
            holder.recommendList.setVisibility(View.GONE);
            holder.recommendList.removeAllViews();

            // Lifts any line cap left by a collapsed earlier bind so the placeholder is not cut.
            holder.answerText.setMaxLines(Integer.MAX_VALUE);
            holder.answerText.setText("AI正在思考并整理回答...");
            return;
        }

        // Several views are null-checked because findViewById yields null when the inflated layout
        // lacks them.
        if (holder.loadingDots != null) {
            holder.loadingDots.setVisibility(View.GONE);
            holder.loadingDots.stopAnimation();
        }
        if (holder.badgeText != null) holder.badgeText.setVisibility(View.VISIBLE);

        holder.titleText.setText(content.failed ? "生成失败" : "生成回答");
        holder.answerText.setVisibility(View.VISIBLE);
        holder.answerText.setTextColor(ContextCompat.getColor(ctx, R.color.color_text_primary));

        // The answer can collapse when it is longer than 90 characters or carries recommended
        // films. For example, a 40-character answer with one film still gets the toggle, because
        // the films appear only when expanded.
        boolean canExpand = content.answer.length() > 90
                || !content.films.isEmpty();

        // The listener captures this content object, so toggling updates the answer bound here;
        // the next bind replaces it.
        holder.expandText.setOnClickListener(v ->
                toggleExpand(content, holder, canExpand, v));

        // 设置点击：根据 content.visible 和 tag
        // 正在生成中或错误信息不支持点击
        holder.bubbleLayout.setTag(content.tag);
        holder.answerText.setTag(content.tag);
        // All conditions must hold: visible, a non-empty tag, and neither loading nor failed.
        // Otherwise both views get a null listener and are made non-clickable, which also clears a
        // listener from an earlier bind.
        boolean clickable = content.visible
                && content.tag != null
                && !content.tag.isEmpty()
                && !content.loading
                && !content.failed;
        // 设置 OnClickListener
        holder.bubbleLayout.setOnClickListener(clickable ? bubbleClickListener : null);
        holder.answerText.setOnClickListener(clickable ? bubbleClickListener : null);
        // 设置可点击状态
        holder.bubbleLayout.setClickable(clickable);
        holder.answerText.setClickable(clickable);

        // Failed answers start with fullyShown true from the constructor; setting it here as well
        // keeps onViewAttachedToWindow from rebinding a finished bubble.
        if (content.fullyShown || content.failed) {
            content.fullyShown = true;
            holder.answerText.setText(MarkdownSpans.render(ctx, content.answer, false));
            bindAnswerContent(holder, content, canExpand);
        } else {
            // While typing, the line limit for the current expand state applies at once and
            // recommendations stay hidden; showFullAnswer reveals the extras when typing
            // completes.
            applyExpandState(holder, content, canExpand);
            if (holder.recommendSection != null) {
                holder.recommendSection.setVisibility(View.GONE);
            }
            holder.recommendList.setVisibility(View.GONE);

            // Passing true stores progress on aiAnswer, so a recycled or detached bubble resumes
            // at the same character.
            typewriteAnswer(holder, content.answer, true, () ->
                    showFullAnswer(content, holder, ctx, canExpand));
        }
    }

    /**
     * Flips the expanded flag on the content itself, so it survives rebinding. It then reapplies
     * the line limits, recognised title, not-in-catalogue card and recommendations, without
     * re-rendering the answer text.
     */
    private void toggleExpand(AiAnswerContent content, AiAnswerViewHolder holder,
                               boolean canExpand, View v) {
        content.expanded = !content.expanded;
        bindAnswerContent(holder, content, canExpand);
    }

    /**
     * Completion step of the typewriter: marks the answer fully shown with typedChars at the full
     * length, renders the complete markdown and reveals the extras that depend on the expand
     * state.
     */
    private void showFullAnswer(AiAnswerContent content, AiAnswerViewHolder holder,
                                 Context ctx, boolean canExpand) {
        content.fullyShown = true;
        content.typedChars = content.answer.length();
        holder.answerText.setText(MarkdownSpans.render(ctx, content.answer, false));
        bindAnswerContent(holder, content, canExpand);
    }

    /**
     * Handles three cases. An answer that cannot expand shows all lines with no toggle. An
     * expanded one shows all lines and offers the collapse toggle only when allowCollapse is true.
     * A collapsed one is capped at 4 lines with the fade gradient and the expand toggle.
     */
    public final void applyExpandState(AiAnswerViewHolder holder, AiAnswerContent content, boolean canExpand) {
        if (!canExpand) {
            holder.answerText.setMaxLines(Integer.MAX_VALUE);
            if (holder.answerGradient != null) {
                holder.answerGradient.setVisibility(View.GONE);
            }
            holder.expandText.setVisibility(View.GONE);
            return;
        }

        if (content.expanded) {
            holder.answerText.setMaxLines(Integer.MAX_VALUE);
            if (holder.answerGradient != null) {
                holder.answerGradient.setVisibility(View.GONE);
            }
            if (content.allowCollapse) {
                holder.expandText.setVisibility(View.VISIBLE);
                holder.expandText.setText("收起");
                holder.expandText.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.ic_ai_chevron_up, 0);
            } else {
                holder.expandText.setVisibility(View.GONE);
            }
        } else {
            holder.expandText.setVisibility(View.VISIBLE);
            holder.answerText.setMaxLines(4);
            if (holder.answerGradient != null) {
                holder.answerGradient.setVisibility(View.VISIBLE);
            }
            holder.expandText.setText("展开更多");
            holder.expandText.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_ai_chevron_down, 0);
        }
    }

    /**
     * Shows the extras below the answer. The recognised title and the not-in-catalogue block
     * appear when the answer is expanded or cannot expand at all. Recommendations need both
     * expanded and a non-empty film list, and their rows are rebuilt on every call.
     */
    public final void bindAnswerContent(AiAnswerViewHolder holder, AiAnswerContent content, boolean canExpand) {
        applyExpandState(holder, content, canExpand);

        boolean showRecognized = !TextUtils.isEmpty(content.recognizedTitle)
                && (content.expanded || !canExpand);
        holder.recognizedText.setVisibility(showRecognized ? View.VISIBLE : View.GONE);
        if (showRecognized) {
            holder.recognizedText.setText("可能是：" + content.recognizedTitle);
        }

        boolean showNotCatalog = content.notInCatalog
                && (content.expanded || !canExpand);
        // When the layout has the card, it controls visibility for the whole block; the text view
        // is toggled on its own only when the card is absent.
        if (holder.notCatalogCard != null) {
            holder.notCatalogCard.setVisibility(showNotCatalog ? View.VISIBLE : View.GONE);
        } else if (holder.notCatalogText != null) {
            holder.notCatalogText.setVisibility(showNotCatalog ? View.VISIBLE : View.GONE);
        }
        if (showNotCatalog) {
            // An empty keyword here makes requestMovie fall back to the adapter's search keyword,
            // then to a fixed title.
            String keyword = (!TextUtils.isEmpty(content.recognizedTitle))
                    ? content.recognizedTitle.trim() : "";
            if (holder.notCatalogText != null) {
                holder.notCatalogText.setText("想看这部影片？");
            }
            if (holder.notCatalogHintText != null) {
                holder.notCatalogHintText.setText("提交求片，小编尽快安排上架");
            }
            View.OnClickListener requestListener = v -> requestMovie(keyword, v);
            if (holder.requestMovieButton != null) {
                holder.requestMovieButton.setOnClickListener(requestListener);
            }
            if (holder.notCatalogCard != null) {
                holder.notCatalogCard.setOnClickListener(requestListener);
            }
        } else {
            // Listeners are removed while the block is hidden, so none from an earlier bind stays
            // attached.
            if (holder.requestMovieButton != null) {
                holder.requestMovieButton.setOnClickListener(null);
            }
            if (holder.notCatalogCard != null) {
                holder.notCatalogCard.setOnClickListener(null);
            }
        }

        boolean showRecommend = content.expanded && !content.films.isEmpty();
        if (holder.recommendSection != null) {
            holder.recommendSection.setVisibility(showRecommend ? View.VISIBLE : View.GONE);
        }
        if (holder.recommendTitleText != null) {
            holder.recommendTitleText.setVisibility(showRecommend ? View.VISIBLE : View.GONE);
        }
        holder.recommendList.setVisibility(showRecommend ? View.VISIBLE : View.GONE);
        // Removing the old children first keeps repeated toggles from stacking duplicate rows.
        holder.recommendList.removeAllViews();

        if (showRecommend) {
            LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
            int itemIndex = 0;  // 用显示位置序号（0, 1, 2...）
            for (VodBean film : content.films) {
                // Null films and films with a non-positive id are skipped and do not use up an
                // index, so itemIndex counts only rows actually added; films with ids 5, 0 and 7
                // give rows with indexes 0 and 1.
                if (film == null || film.getVodId() <= 0) continue;
                View child = inflater.inflate(R.layout.item_seek_result,
                        holder.recommendList, false);

                // Side margins defined for the standalone result row are zeroed for rows placed
                // inside the bubble.
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                if (params != null) {
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    child.setLayoutParams(params);
                }

                // The index reaches bindVersionTag, so tag styling follows the order of the
                // displayed rows rather than adapter positions.
                fillSeekResult(new SeekResultViewHolder(child), film, itemIndex);
                child.setOnClickListener(v -> onRecommendClick(film, v));
                holder.recommendList.addView(child);
                itemIndex++;  // 每显示一个就递增
            }
        }
    }

    /**
     * Reveals text in growing prefixes on the holder's main-thread handler, then runs onComplete.
     * Each prefix is rendered as markdown with the third render argument true, and the finished
     * text with false. The loop is a self-reposting Runnable kept in holder.typingRunnable so
     * releaseCallbacks can cancel it.
     */
    public final void typewriteAnswer(AiAnswerViewHolder holder, String text,
                                  boolean persistProgress, Runnable onComplete) {
        if (TextUtils.isEmpty(text)) {
            holder.answerText.setText("");
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        Context ctx = holder.itemView.getContext();
        int total = text.length();
        // Short texts type one character every 25 ms; longer ones type about a hundredth of the
        // text every 18 ms. For example, 500 characters move 5 at a time and finish in about 100
        // ticks, while 150 characters give 150 / 100 = 1 character per tick.
        int chunkSize = total <= 60 ? 1 : Math.max(1, total / 100);
        long delayMs = total <= 60 ? 25L : 18L;

        // A one-element array lets the anonymous Runnable update the position between ticks.
        final int[] pos = {0};
        if (persistProgress && aiAnswer != null) {
            // Resumes from the stored progress, clamped to the text length, so a rebind continues
            // rather than restarting. The progress is read from the adapter's current aiAnswer.
            pos[0] = Math.min(total, aiAnswer.typedChars);
        }

        holder.typingRunnable = new Runnable() {
            @Override
            public void run() {
                // On finishing, clearing typingRunnable tells onViewAttachedToWindow there is no
                // loop to resume, and the full text is rendered before onComplete runs.
                if (pos[0] >= total) {
                    holder.typingRunnable = null;
                    if (persistProgress && aiAnswer != null) {
                        aiAnswer.typedChars = total;
                        aiAnswer.fullyShown = true;
                    }
                    holder.answerText.setText(MarkdownSpans.render(ctx, text, false));
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    return;
                }

                pos[0] = Math.min(total, pos[0] + chunkSize);

                // 不把代理对拆开
                if (pos[0] < total) {
                    // If the prefix would end on the first half of a surrogate pair, such as an
                    // emoji, it grows by one char so the rendered prefix never holds half a
                    // character. The check is skipped once the whole text is reached.
                    char c = text.charAt(pos[0] - 1);
                    if (Character.isHighSurrogate(c)) {
                        pos[0]++;
                    }
                }

                if (persistProgress && aiAnswer != null) {
                    aiAnswer.typedChars = pos[0];
                }
                String chunk = text.substring(0, pos[0]);
                holder.answerText.setText(MarkdownSpans.render(ctx, chunk, true));
                // Reposting this same Runnable keeps holder.typingRunnable pointing at the live
                // loop, so one removeCallbacks call stops it.
                holder.handler.postDelayed(this, delayMs);
            }
        };

        // The first tick runs on a later pass of the main loop, not synchronously inside the bind.
        holder.handler.post(holder.typingRunnable);
    }

    /**
     * The click is wired only when a load-more listener exists, because onLoadMoreClick calls it
     * without a null check.
     */
    public final void bindLoadMore(LoadMoreViewHolder holder) {
        holder.loadMoreText.setText("正在加载更多...");
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        if (loadMoreListener != null) {
            holder.loadMoreContainer.setOnClickListener(this::onLoadMoreClick);
        } else {
            holder.loadMoreContainer.setOnClickListener(null);
        }
    }

    /**
     * Uses the holder's adapter position, which counts the bubble row, as the tag-styling index;
     * NO_POSITION is clamped to 0 in fillSeekResult.
     */
    public final void bindSeekResult(SeekResultViewHolder holder, VodBean vod) {
        int vodIndex = holder.getBindingAdapterPosition();

        fillSeekResult(holder, vod, vodIndex);
    }

    /**
     * Fills one result row. It is also reused for recommendation rows inside the bubble, where
     * vodIndex is the display order rather than an adapter position. Title, year, actors and
     * synopsis are coloured wherever the current keyword matches.
     */
    public final void fillSeekResult(SeekResultViewHolder holder, VodBean vod, int vodIndex) {
        loadPoster(holder.posterView, vod.getPosterUrl());
        holder.titleText.setText(highlightKeyword(vod.getName()));
        holder.yearText.setText(highlightKeyword(yearLabelOf(vod)));
        String actorStr = vod.getActor();
        if (actorStr != null) actorStr = actorStr.trim();
        // ellipsize turns a null actor string into an empty one before it is formatted.
        actorStr = ellipsize(actorStr, 80);
        holder.actorText.setText(highlightKeyword(StringUtils.getString(R.string.label_actor_prefix, actorStr)));
        VodTagHelper.bindTags(holder.itemView.getContext(), holder.typeRow, holder.typeTags, vod);
        holder.hitsText.setText(StringUtils.getString(R.string.label_hits_prefix, String.valueOf(vod.getHits())));
        holder.remarksText.setText(highlightKeyword(synopsisOf(vod)));

        holder.scoreText.setText(vod.getScore());
        holder.tagText.setVisibility(View.GONE);
        int safeIndex = Math.max(0, vodIndex);
        bindVersionTag(holder.versionText, safeIndex, vod);
    }

    /**
     * Fills the same fields as a released row except the hit count, and adds the coming-soon
     * label.
     */
    public final void bindUnreleasedResult(UnreleasedResultViewHolder holder, VodBean vod) {
        // 使用统一方法加载封面
        loadPoster(holder.posterView, vod.getPosterUrl());

        // 剧名
        holder.titleText.setText(highlightKeyword(vod.getName()));

        // 年份
        holder.yearText.setText(highlightKeyword(yearLabelOf(vod)));

        // 演员
        String actorStr = vod.getActor();
        if (actorStr != null) actorStr = actorStr.trim();
        actorStr = ellipsize(actorStr, 80);
        holder.actorText.setText(highlightKeyword(StringUtils.getString(R.string.label_actor_prefix, actorStr)));

        VodTagHelper.bindTags(holder.itemView.getContext(), holder.typeRow, holder.typeTags, vod);

        holder.remarksText.setText(highlightKeyword(synopsisOf(vod)));

        // 评分：直接显示数字
        holder.scoreText.setText(vod.getScore());

        // "即将上映"标签
        holder.comingSoonText.setText(StringUtils.getString(R.string.coming_soon_online));

        // 隐藏标签
        holder.tagText.setVisibility(View.GONE);

        // 版本标签逻辑
        int position = Math.max(0, holder.getBindingAdapterPosition());
        bindVersionTag(holder.versionText, position, vod);
    }

    /**
     * Both group titles share this holder, so the text is chosen by comparing the row's data
     * position with the group boundaries. Without a position, the row keeps whatever text it
     * already had.
     */
    public final void bindUnreleasedTitle(UnreleasedTitleViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int dataPosition = position - headerCount();
        if (dataPosition == releasedCount()) {
            holder.titleText.setText("暂未上架");
            holder.hintText.setText("发布状态为“待审核”");
        } else if (dataPosition == comingSoonHeaderPosition()) {
            holder.titleText.setText("其他发布状态");
            holder.hintText.setText("草稿、已下线或已发布未上架等");
        }
    }

    // ==================== 辅助方法 ====================

    public final void bindVersionTag(TextView versionText, int position, VodBean vod) {
        String customTag = vod.getCustomTag();

        if (!TextUtils.isEmpty(customTag)) {
            versionText.setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(
                    versionText,
                    position,
                    vod.getTagStyle(),
                    customTag,
                    vod.getTagTextColor(),
                    vod.getTagBgColor(),
                    Color.parseColor("#ED9F2F"),
                    8
            );
        } else {
            String versionName = vod.getVersionName();
            if (TextUtils.isEmpty(versionName)) {
                versionName = vod.getDefinition();
            }

            if (!TextUtils.isEmpty(versionName)) {
                versionText.setVisibility(View.VISIBLE);
                versionText.setText(versionName);
                versionText.setBackgroundResource(R.drawable.bg_version_tag_custom);
                versionText.setTextColor(Color.parseColor("#8B4513"));
            } else {
                versionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the background and image first, so a recycled row never shows the previous film's
     * poster while the new one loads. An empty URL also clears any Glide request still aimed at
     * the view. Otherwise Glide shows a tenth-size thumbnail first, caches on disk, and uses the
     * same background drawable as placeholder and error image.
     */
    public final void loadPoster(ImageView posterView, String posterUrl) {
        // 默认背景
        posterView.setBackgroundResource(R.drawable.bg_yellow);
        // 清除旧图
        posterView.setImageResource(android.R.color.transparent);

        if (TextUtils.isEmpty(posterUrl)) {
            com.bumptech.glide.Glide.with(posterView).clear(posterView);
            return;
        }

        // 加载图片
        com.bumptech.glide.Glide.with(posterView)
                .load(posterUrl)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .into(posterView);
    }

    // ==================== 工具方法 ====================

    public final int headerCount() {
        // Offset from adapter positions to data positions: 1 while an AI answer is set, otherwise
        // 0. Every position helper below works in data positions, and callers add this offset.
        return hasAiAnswer() ? 1 : 0;
    }

    public final boolean hasAiAnswer() {
        return aiAnswer != null;
    }

    public final int releasedCount() {
        return releasedItems.size();
    }

    public final boolean hasUnreleased() {
        return !unreleasedItems.isEmpty();
    }

    public final int unreleasedStart() {
        // Data position of the first pending film, one past the title row when the group exists; 3
        // released and 2 pending films give 4.
        return releasedCount() + (hasUnreleased() ? 1 : 0);
    }

    public final int unreleasedEnd() {
        // Exclusive end of the pending films: 4 + 2 = 6 in that example, or releasedCount() when
        // the group is empty.
        return unreleasedStart() + unreleasedItems.size();
    }

    public final boolean hasComingSoon() {
        return !comingSoonItems.isEmpty();
    }

    public final int comingSoonHeaderPosition() {
        // The other-status title follows the pending group directly, so with no pending films it
        // sits at releasedCount().
        return unreleasedEnd();
    }

    public final int comingSoonStart() {
        // Data position of the first other-status film; 7 in the running example.
        return comingSoonHeaderPosition() + (hasComingSoon() ? 1 : 0);
    }

    public final int comingSoonEnd() {
        return comingSoonStart() + comingSoonItems.size();
    }

    public final int extraItemCount() {
        // Number of content rows between the bubble and the footer: released films plus, for each
        // non-empty group, its title and films. 3 released, 2 pending and 1 other film give 3 + 3
        // + 2 = 8.
        int count = releasedItems.size();
        if (hasUnreleased()) {
            count += 1 + unreleasedItems.size();
        }
        if (hasComingSoon()) {
            count += 1 + comingSoonItems.size();
        }
        return count;
    }

    /**
     * Takes a data position, not an adapter position, and returns a film only inside the pending
     * or other-status film ranges; released positions, title rows and the footer give null.
     */
    public final VodBean getItemAtPosition(int position) {
        int unreleasedStart = unreleasedStart();
        int unreleasedEnd = unreleasedEnd();
        int comingSoonStart = comingSoonStart();
        int comingSoonEnd = comingSoonEnd();
        if (hasUnreleased() && position >= unreleasedStart && position < unreleasedEnd) {
            return unreleasedItems.get(position - unreleasedStart);
        }
        if (hasComingSoon() && position >= comingSoonStart && position < comingSoonEnd) {
            return comingSoonItems.get(position - comingSoonStart);
        }
        return null;
    }

    /**
     * 按结构化字段划分加载后的影片分组。
     **/
    public final void classifyItem(VodBean item) {
        if (item == null) {
            return;
        }
        int status = item.getStatus();
        if (status == 2 && item.getPublished() == 1) {
            releasedItems.add(item);
        } else if (status == 1) {
            unreleasedItems.add(item);
        } else {
            comingSoonItems.add(item);
        }
    }

    /**
     * Colours keyword matches in the text. It first marks every case-insensitive literal
     * occurrence; only when there is none does it ask TextNormalizer.findMatch for matches of the
     * normalised keyword. A null or empty text or keyword, or a keyword that normalises to
     * nothing, returns the text unchanged.
     */
    public final CharSequence highlightKeyword(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String searchKeyword = TextNormalizer.normalize(keyword).toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(searchKeyword)) {
            return text;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
        int index = 0;
        boolean highlighted = false;
        // Matches do not overlap, because the search resumes after each one; keyword "ab" in
        // "xABxab" colours offsets 1 to 3 and 4 to 6.
        while ((index = lowerText.indexOf(lowerKeyword, index)) != -1) {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FFD700")),
                    index,
                    index + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            index += keyword.length();
            highlighted = true;
        }

        if (highlighted) {
            return spannable;
        }

        // 没有直接匹配时，按归一化后的关键字查找
        int pos = 0;
        while (pos < text.length()) {
            // findMatch searches only the remaining text, so its range is relative to pos and is
            // shifted back to whole-text offsets.
            int[] range = TextNormalizer.findMatch(text.substring(pos), searchKeyword);
            if (range == null) {
                break;
            }
            int start = pos + range[0];
            int end = pos + range[1];
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FFD700")),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // An empty range would not move pos forward, so the loop stops there instead of
            // matching the same spot again.
            if (end <= start) {
                break;
            }
            pos = end;
        }
        return spannable;
    }

    /**
     * Both the card and the want-to-watch button open the pending request dialog for this film;
     * the film is also stored on the row view.
     */
    public final void bindUnreleasedClicks(UnreleasedResultViewHolder holder, VodBean vod) {

        // 点击整个卡片显示待审核状态弹窗。
        holder.itemView.setTag(R.id.itemData, vod);
        holder.itemView.setOnClickListener(v -> onComingSoonClick(vod, v));

        holder.wantToWatchButton.setOnClickListener(v -> onUnreleasedClick(vod, v));
    }

    public final void bindItemClick(@NonNull RecyclerView.ViewHolder holder, VodBean vod) {
        // Stores the film on the row view, so the shared listener reads back whichever film was
        // bound last.
        holder.itemView.setTag(R.id.itemData, vod);
        holder.itemView.setOnClickListener(this::onItemClick);
    }

    /**
     * Empties every group but keeps the AI answer and loadState. With no content rows,
     * getItemCount no longer counts a footer.
     */
    public void clearItems() {
        allItems.clear();
        releasedItems.clear();
        unreleasedItems.clear();
        comingSoonItems.clear();
        notifyDataSetChanged();
    }

    // ==================== 点击事件 ====================

    private void onItemClick(View view) {
        // Passes the film stored by bindItemClick; with no listener set, the tap does nothing.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, view.getTag(R.id.itemData));
        }
    }

    private void onLoadMoreClick(View view) {
        loadMoreListener.onLoadMore();
    }

    /**
     * "我想看"按钮点击：弹出待审核求片弹窗。
     */
    private void onUnreleasedClick(VodBean vod, View view) {
        showPendingDialog(view, vod);
    }

    private void onComingSoonClick(VodBean vod, View view) {
        showPendingDialog(view, vod);
    }

    public final void showPendingDialog(View view, VodBean vod) {
        // Opens the request dialog with a source string for the pending result rows; requestMovie
        // passes a different one for the AI bubble.
        new RequestMovieDialog(view.getContext(), vod, "search_pending").show();
    }

    private void onRecommendClick(VodBean vod, View view) {
        if (recommendClickListener != null) {
            recommendClickListener.onItemClick(view, vod);
        }
    }

    /**
     * Picks the request title from the recognised title, then the search keyword, then a fixed
     * placeholder. It builds a VodBean carrying only that name, with empty poster, actor, director
     * and year, for the request dialog.
     */
    private void requestMovie(String keyword, View view) {
        if (TextUtils.isEmpty(keyword)) {
            keyword = this.keyword;
        }
        if (TextUtils.isEmpty(keyword)) {
            keyword = "想看影片";
        }
        VodBean vod = new VodBean();
        vod.setName(keyword);
        vod.setPosterUrl("");
        vod.setActor("");
        vod.setDirector("");
        vod.setYear("");
        new RequestMovieDialog(view.getContext(), vod, "ai_search").show();
    }

    // ==================== ViewHolder 类 ====================

    public static final class AiAnswerContent {
        public final boolean loading;
        public final String answer;
        public final String recognizedTitle;
        public final boolean notInCatalog;
        public final List<VodBean> films;
        public final boolean failed;
        public final boolean allowCollapse;
        /**
         * Toggled by toggleExpand; read by applyExpandState and bindAnswerContent.
         */
        public boolean expanded;
        /**
         * Once true, bindAiAnswer renders the whole answer instead of typing it.
         */
        public boolean fullyShown;
        /**
         * Characters already typed; typewriteAnswer resumes from this count.
         */
        public int typedChars;

        public boolean visible = true;        // 控制气泡是否可点击
        public String tag = null;             // 点击气泡时使用的标签

        public AiAnswerContent(boolean loading, String answer, String recognizedTitle,
                        boolean notInCatalog, List<VodBean> films) {
            // Delegates with failed false and allowCollapse true.
            this(loading, answer, recognizedTitle, notInCatalog, films, false, true);
        }

        public AiAnswerContent(boolean loading, String answer, String recognizedTitle,
                        boolean notInCatalog, List<VodBean> films, boolean failed) {
            this(loading, answer, recognizedTitle, notInCatalog, films, failed, true);
        }

        public AiAnswerContent(boolean loading, String answer, String recognizedTitle,
                        boolean notInCatalog, List<VodBean> films, boolean failed,
                        boolean allowCollapse) {
            this.loading = loading;
            // A null or empty answer is replaced by a fixed message, so answer is never null and
            // its length can be read directly.
            this.answer = TextUtils.isEmpty(answer) ? "暂未找到可确认的影片" : answer;
            this.recognizedTitle = recognizedTitle != null ? recognizedTitle : "";
            this.notInCatalog = notInCatalog;
            // Copies the film list, so later changes to the caller's list do not reach the bubble;
            // null becomes an empty list.
            this.films = films != null ? new ArrayList<>(films) : new ArrayList<>();
            this.failed = failed;
            // A failure starts fully shown, so its message appears at once without the typewriter.
            this.fullyShown = failed;
            this.allowCollapse = allowCollapse;
            this.visible = true;  // 默认可点击
        }

        /**
         * Loading placeholder. Its answer becomes the fixed empty-answer message, but bindAiAnswer
         * shows its own placeholder text while loading is true.
         */
        public static AiAnswerContent createLoading() {
            return new AiAnswerContent(true, "", "", false, null);
        }

        public static AiAnswerContent create(String answer, String recognizedTitle,
                                       boolean notInCatalog, List<VodBean> films) {
            return new AiAnswerContent(false, answer, recognizedTitle, notInCatalog, films);
        }

        public static AiAnswerContent createCollapsible(String answer, String recognizedTitle,
                                                 boolean notInCatalog, List<VodBean> films,
                                                 boolean allowCollapse) {
            return new AiAnswerContent(false, answer, recognizedTitle, notInCatalog, films, false, allowCollapse);
        }

        // 设置 visible
        public AiAnswerContent setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        // 设置 tag
        public AiAnswerContent setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Failed content: the message is shown at once, the title shows the failure text, and the
         * bubble is not clickable.
         */
        public static AiAnswerContent createError(String message) {
            return new AiAnswerContent(false, message, "", false, null, true);
        }
    }

    /**
     * Holds the bubble's views plus the main-thread Handler and runnables that drive the
     * typewriter. Several views are null-checked by the adapter in case the layout lacks them.
     */
    public static class AiAnswerViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout bubbleLayout;
        public final TextView badgeText;
        public final TextView titleText;
        public final AiLoadingDotsView loadingDots;
        public final TextView answerText;
        public final View answerGradient;
        public final TextView expandText;
        public final TextView recognizedText;
        public final View notCatalogCard;
        public final TextView notCatalogText;
        public final TextView notCatalogHintText;
        public final TextView requestMovieButton;
        public final View recommendSection;
        public final TextView recommendTitleText;
        public final LinearLayout recommendList;

        /**
         * Bound to the main looper, so typing ticks update the views on the UI thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Non-null only while a typing loop is scheduled; onViewAttachedToWindow uses this to
         * decide whether to rebind.
         */
        public Runnable typingRunnable;
        public Runnable pendingRunnable;
        public boolean animating = true;

        public AiAnswerViewHolder(@NonNull View itemView) {
            super(itemView);
            bubbleLayout = itemView.findViewById(R.id.ll_ai_search_bubble);
            badgeText = itemView.findViewById(R.id.tv_ai_badge);
            titleText = itemView.findViewById(R.id.tv_ai_search_title);
            loadingDots = itemView.findViewById(R.id.ai_loading_dots);
            answerText = itemView.findViewById(R.id.tv_ai_search_answer);
            answerGradient = itemView.findViewById(R.id.v_ai_answer_gradient);
            expandText = itemView.findViewById(R.id.tv_ai_search_expand);
            recognizedText = itemView.findViewById(R.id.tv_ai_search_recognized);
            notCatalogCard = itemView.findViewById(R.id.ll_ai_search_not_catalog_card);
            notCatalogText = itemView.findViewById(R.id.tv_ai_search_not_catalog);
            notCatalogHintText = itemView.findViewById(R.id.tv_ai_search_not_catalog_hint);
            requestMovieButton = itemView.findViewById(R.id.btn_ai_search_request_movie);
            recommendSection = itemView.findViewById(R.id.ll_ai_search_recommend_section);
            recommendTitleText = itemView.findViewById(R.id.tv_ai_search_recommend_title);
            recommendList = itemView.findViewById(R.id.ll_ai_search_recommendations);
        }

        /**
         * Removes the scheduled runnables and nulls them, so later checks see no active loop, and
         * stops the loading dots; a second call finds nothing left to remove.
         */
        public void releaseCallbacks() {
            if (typingRunnable != null) {
                handler.removeCallbacks(typingRunnable);
                typingRunnable = null;
            }
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            if (loadingDots != null) {
                loadingDots.stopAnimation();
            }
        }
    }

    /**
     * Views of one result row, shared by released results and the recommendation rows inside the
     * bubble.
     */
    public static class SeekResultViewHolder extends RecyclerView.ViewHolder {
        public final ImageView posterView;
        public final TextView titleText;
        public final TextView yearText;
        public final TextView actorText;
        public final LinearLayout typeRow;
        public final LinearLayout typeTags;
        public final TextView remarksText;
        public final TextView hitsText;
        public final TextView scoreText;
        public final TextView versionText;
        public final TextView tagText;

        public SeekResultViewHolder(@NonNull View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.item_iv_seek_result_icon);
            titleText = itemView.findViewById(R.id.item_tv_seek_result_title);
            yearText = itemView.findViewById(R.id.item_tv_seek_result_year);
            actorText = itemView.findViewById(R.id.item_tv_seek_result_actor);
            typeRow = itemView.findViewById(R.id.ll_seek_type_row);
            typeTags = itemView.findViewById(R.id.ll_seek_result_type_tags);
            remarksText = itemView.findViewById(R.id.item_tv_seek_result_remarks);
            hitsText = itemView.findViewById(R.id.item_tv_seek_result_hits);
            scoreText = itemView.findViewById(R.id.item_tv_seek_result_score);
            versionText = itemView.findViewById(R.id.item_tv_seek_result_version);
            tagText = itemView.findViewById(R.id.item_tv_seek_result_tag);
        }
    }

    /**
     * Title row used for both the pending group and the other-status group.
     */
    public static class UnreleasedTitleViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView hintText;

        public UnreleasedTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_unreleased_title);
            hintText = itemView.findViewById(R.id.tv_unreleased_hint);
        }
    }

    /**
     * Like the released row without the hit count, with the coming-soon label and want-to-watch
     * button added.
     */
    public static class UnreleasedResultViewHolder extends RecyclerView.ViewHolder {
        public final ImageView posterView;
        public final TextView titleText;
        public final TextView yearText;
        public final TextView actorText;
        public final LinearLayout typeRow;
        public final LinearLayout typeTags;
        public final TextView remarksText;
        public final TextView scoreText;
        public final TextView versionText;
        public final TextView tagText;
        public final TextView comingSoonText;
        public final TextView wantToWatchButton;

        public UnreleasedResultViewHolder(@NonNull View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.item_iv_seek_result_icon);
            titleText = itemView.findViewById(R.id.item_tv_seek_result_title);
            yearText = itemView.findViewById(R.id.item_tv_seek_result_year);
            actorText = itemView.findViewById(R.id.item_tv_seek_result_actor);
            typeRow = itemView.findViewById(R.id.ll_seek_type_row);
            typeTags = itemView.findViewById(R.id.ll_seek_result_type_tags);
            remarksText = itemView.findViewById(R.id.item_tv_seek_result_remarks);
            scoreText = itemView.findViewById(R.id.item_tv_seek_result_score);
            versionText = itemView.findViewById(R.id.item_tv_seek_result_version);
            tagText = itemView.findViewById(R.id.item_tv_seek_result_tag);
            comingSoonText = itemView.findViewById(R.id.tv_coming_soon);
            wantToWatchButton = itemView.findViewById(R.id.btn_want_to_watch);
        }
    }

    /**
     * Footer shown while loadState is 0.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout loadMoreContainer;
        public final ProgressBar loadMoreProgress;
        public final TextView loadMoreText;

        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            loadMoreContainer = itemView.findViewById(R.id.ll_load_more);
            loadMoreProgress = itemView.findViewById(R.id.progress_load_more);
            loadMoreText = itemView.findViewById(R.id.tv_load_more);
        }
    }

    /**
     * Footer for any loadState other than 0 and 2; it has nothing to bind.
     */
    public static class LoadMoreEndViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreEndViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
