/*
 * Fills one play-info header row in a multitype list from a VodBean: title, hit count, score, type
 * name and latest text, plus a horizontal strip of episode chips. The chips come from the first
 * play source only. Taps on the intro view go to an optional listener set by the owner. Taps on a
 * chip go straight to NewPlayActivity when the row lives in that activity. The chip strip and its
 * header stay hidden unless that first source has at least two URLs.
 */
package cn.zentetra.vod.ui.play;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import app.config.ThemeUtils;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PlayFromBean;
import cn.zentetra.vod.bean.UrlBean;
import cn.zentetra.vod.bean.VodBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

public class PlayInfoBinder extends ItemViewBinder<VodBean, PlayInfoBinder.PlayInfoViewHolder> {

    /**
     * Null means intro taps are dropped; setPlayerInfoClickListener fills it and returns this for
     * chaining.
     */
    public PlayerInfoClickListener clickListener;

    /**
     * Reads the field when the tap happens, not at bind time, so a listener set after binding
     * still gets the tap.
     */
    private void dispatchClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PlayInfoViewHolder holder, @NonNull VodBean item) {
        /**
         * 播放信息绑定
         */
        holder.title.setText(item.getTitle());

        holder.intro.setOnClickListener(this::dispatchClick);
        // With 1200 hits this shows "播放 1200次"; a score of 8.5 shows "8.5分" on the next line.
        holder.hits.setText("播放 " + item.getHits() + "次");

        holder.score.setText(item.getScore() + "分");

        // The score text and both rating icons share this one theme colour, so the rating block
        // changes with the theme.
        int color = ThemeUtils.getThemeColor(holder.itemView.getContext());
        holder.score.setTextColor(color);
        holder.ratingStar.setImageTintList(ColorStateList.valueOf(color));
        holder.ratingArrow.setImageTintList(ColorStateList.valueOf(color));

        holder.playInfo.setText(item.getType().getName());
        holder.latest.setText(item.getLatest());

        List<PlayFromBean> froms = item.getPlayFromList();

        // A new layout manager and adapter are made on every bind, so a recycled holder never
        // shows the chips of an earlier item.
        LinearLayoutManager manager = new LinearLayoutManager(holder.itemView.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.latestList.setLayoutManager(manager);

        BaseQuickAdapter adapter = new VideoSourceAdapter();
        holder.latestList.setAdapter(adapter);
        // A chip plays its episode on the play screen, as the play list does.
        adapter.setOnItemChildClickListener((a, view, position) -> {
            // Any other host context ignores the tap. The chip position is passed through mapIndex
            // before selectEpisode.
            if (view.getContext() instanceof NewPlayActivity) {
                NewPlayActivity play = (NewPlayActivity) view.getContext();
                play.selectEpisode(play.mapIndex(position));
            }
        });


        // The parent of the latest-text view is shown and hidden together with the chip list.
        View testv = (View) holder.latest.getParent();

        if (froms != null && !froms.isEmpty()) {
            List<UrlBean> urls = froms.get(0).getUrls();

            /**
             * 选集线路
             */
            if (urls != null) adapter.addData(urls);

            // A source with one URL, for example a single film file, keeps the strip hidden even
            // though its chip was already added.
            if (urls != null && urls.size() > 1) {
                testv.setVisibility(View.VISIBLE);
                holder.latestList.setVisibility(View.VISIBLE);
            } else {
                testv.setVisibility(View.GONE);
                holder.latestList.setVisibility(View.GONE);
            }

        } else {
            testv.setVisibility(View.GONE);
            holder.latestList.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public PlayInfoViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new PlayInfoViewHolder(inflater.inflate(R.layout.item_playinfo, parent, false));
    }

    public PlayInfoBinder setPlayerInfoClickListener(PlayerInfoClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface PlayerInfoClickListener {
        void onClick(View view);
    }

    /**
     * Each chip shows a UrlBean name; the adapter holds the chips for one bind only.
     */
    public static class VideoSourceAdapter extends BaseQuickAdapter<UrlBean,BaseViewHolder> {

        public VideoSourceAdapter() {
            super(R.layout.item_video_source);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, UrlBean item) {
            helper.setText(R.id.tv, item.getName());
            // Registers the text view for child clicks; without it the item-child listener set in
            // onBindViewHolder never fires.
            helper.addOnClickListener(R.id.tv);
            /*
                正在播放的选集状态都是默认隐藏
             */
            helper.getView(R.id.layout_playing_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every child view once when the holder is made, so binds do no view searches.
     */
    public static class PlayInfoViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView intro;
        public final TextView hits;
        public final TextView score;
        public final TextView latest;
        public final TextView playInfo;
        public final RecyclerView latestList;
        public final ImageView ratingStar;
        public final ImageView ratingArrow;

        public PlayInfoViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.item_tv_playinfo_title);
            intro = itemView.findViewById(R.id.item_tv_playinfo_intro);
            hits = itemView.findViewById(R.id.item_tv_playinfo_hits);
            score = itemView.findViewById(R.id.item_tv_playinfo_score);
            ratingStar = itemView.findViewById(R.id.iv_play_rating_star);
            ratingArrow = itemView.findViewById(R.id.iv_play_rating_arrow);
            latest = itemView.findViewById(R.id.tvLastest);
            playInfo = itemView.findViewById(R.id.item_svv_playinfo);
            latestList = itemView.findViewById(R.id.rvLastest);
        }
    }
}
