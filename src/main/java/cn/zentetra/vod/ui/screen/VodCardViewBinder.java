/*
 * Binds Vod items to poster cards in a multitype list. The title row shows the description, and a
 * tag row shows either a version tag with ratings or the remarks. The poster is sized from the
 * screen width and loaded with Glide. Clicks go through one handler that reads the item back from
 * the view tag and passes it to the ItemClickListener.
 */
package cn.zentetra.vod.ui.screen;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiConfig;

import app.session.ScreenUtils;
import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;

import com.bumptech.glide.Glide;

import listener.ItemClickListener;

import me.drakeet.multitype.ItemViewBinder;

import org.litepal.LitePalApplication;

public class VodCardViewBinder extends ItemViewBinder<Vod, VodCardViewBinder.VodCardViewHolder> implements View.OnClickListener {
    public ItemClickListener itemClickListener;

    @NonNull
    @Override
    public VodCardViewBinder.VodCardViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new VodCardViewHolder(inflater.inflate(R.layout.item_card_child, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VodCardViewHolder holder, @NonNull Vod item) {
        // onClick depends on this tag, since one listener instance serves every card.
        holder.itemView.setTag(R.id.itemData, item);
        holder.itemView.setOnClickListener(this);

        VodCardViewHolder.getTitleView(holder).setText(item.getDescription());
        VodCardViewHolder.getBlurbView(holder).setVisibility(View.GONE);

        // Only VodBean carries these fields; any other Vod yields null, which sends it down the
        // remarks branch below.
        String versionText = item instanceof VodBean ? ((VodBean) item).getVersionText() : null;
        String imdbRating = item instanceof VodBean ? ((VodBean) item).getImdbRating() : null;
        String doubanRating = item instanceof VodBean ? ((VodBean) item).getDoubanRating() : null;
        // With version text, the tip view is hidden and the up-title view shows the version tag,
        // styled by TagStyler with both ratings and a fixed color.
        if (!TextUtils.isEmpty(versionText)) {
            VodCardViewHolder.getTipView(holder).setVisibility(View.GONE);
            VodCardViewHolder.getUpTitleView(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(
                    VodCardViewHolder.getUpTitleView(holder),
                    holder.getAdapterPosition(),
                    null,
                    versionText,
                    imdbRating,
                    doubanRating,
                    Color.parseColor("#ED9F2F"),
                    8
            );
        } else {
            // Without version text, TagStyler styles the tip view from the item id, and the
            // up-title view shows the remarks. Visibility, background and text color are all set
            // again, because the view may be recycled from the other branch.
            TagStyler.bindTag(VodCardViewHolder.getTipView(holder), holder.getAdapterPosition(), item.getId(), null, null, null, 0, 4);
            VodCardViewHolder.getUpTitleView(holder).setVisibility(View.VISIBLE);
            VodCardViewHolder.getUpTitleView(holder).setText(item.getRemarks());
            VodCardViewHolder.getUpTitleView(holder).setBackgroundResource(R.drawable.shape_card_bottom_bg);
            VodCardViewHolder.getUpTitleView(holder).setTextColor(VodCardViewHolder.getUpTitleView(holder).getResources().getColor(R.color.app_bg));
        }

        // Update ImageView height dynamically based on screen width
        ViewGroup.LayoutParams params =
                VodCardViewHolder.getIconView(holder).getLayoutParams();
        // Fits three posters per row across the screen width less 4 dp, each 1.4 times as tall as
        // its column is wide. Example: a width of 1080 px at density 3 gives (1080 - 12) / 3 =
        // 356, times 1.4 = 498.4, truncated to 498.
        params.height = (int) ((ScreenUtils.INSTANCE.getScreenWidth(LitePalApplication.getContext()) - ScreenUtils.INSTANCE.dp2px(LitePalApplication.getContext(), 4.0f)) / 3 * 1.4f);
        VodCardViewHolder.getIconView(holder).setLayoutParams(params);
        // Resets to the placeholder background and a transparent image so a recycled view does not
        // show the previous poster while loading.
        VodCardViewHolder.getIconView(holder).setBackgroundResource(R.drawable.bg_yellow);
        VodCardViewHolder.getIconView(holder).setImageResource(android.R.color.transparent);
        String coverUrl = item.getArea();
        // Without a cover path, any pending Glide request on the view is cleared so an earlier
        // load cannot finish into it.
        if (TextUtils.isEmpty(coverUrl)) {
            Glide.with(holder.itemView.getContext()).clear(VodCardViewHolder.getIconView(holder));
            VodCardViewHolder.getIconView(holder).setImageResource(android.R.color.transparent);
        } else {
            // The cover is a path relative to the remote base URL. A tenth-size thumbnail shows
            // first, and the placeholder covers both the wait and a failed load.
            Glide.with(holder.itemView.getContext())
                    .load(ApiConfig.getRemoteBaseUrl() + coverUrl)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_yellow)
                    .error(R.drawable.bg_yellow)
                    .into(VodCardViewHolder.getIconView(holder));
        }
    }


    // Set item click listener
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Forwards clicks to the listener with the bound item
    @Override
    public void onClick(View v) {
        Object item = v.getTag(R.id.itemData);
        if (item != null && itemClickListener != null) {
            itemClickListener.onItemClick(v, item);
        }
    }

    // ViewHolder class encapsulating VOD card UI
    public static class VodCardViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView; // Poster ImageView
        public final TextView tipView; // Tip text
        public final TextView upTitleView;   // Top title text
        public final TextView titleView;  // Main title
        public final TextView blurbView;  // Blurb text
        /**
         * Looks up all five views once so each bind reuses them.
         */
        public VodCardViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.item_iv_card_child_icon);
            tipView = itemView.findViewById(R.id.item_tv_card_child_tip);
            upTitleView = itemView.findViewById(R.id.item_tv_card_child_up_title);
            titleView = itemView.findViewById(R.id.item_tv_card_child_title);
            blurbView = itemView.findViewById(R.id.item_tv_card_child_vod_blurb);
        }

        public static TextView getTitleView(VodCardViewHolder holder) {
            return holder.titleView;
        }

        public static TextView getBlurbView(VodCardViewHolder holder) {
            return holder.blurbView;
        }

        public static TextView getTipView(VodCardViewHolder holder) {
            return holder.tipView;
        }

        public static TextView getUpTitleView(VodCardViewHolder holder) {
            return holder.upTitleView;
        }

        public static ImageView getIconView(VodCardViewHolder holder) {
            return holder.iconView;
        }
    }
}
