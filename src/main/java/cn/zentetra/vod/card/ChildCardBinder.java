/*
 * Binds a Vod item to the small card layout item_card_child inside a MultiType list.
 * onBindViewHolder fills the title, picks either a version badge or a plain tip label through
 * TagStyler, shows the score when it is non-zero and loads the cover with Glide. A click on the
 * card hands the bound item, kept as a view tag, to itemClickListener. The constructor subscribes
 * the binder to the default EventBus, whose sticky UpdateEvent sets scrolling; that flag makes
 * later image loads cache-only, and unregisterEventBus must be called when the binder is done with
 * so the bus drops its reference.
 */
package cn.zentetra.vod.card;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;

import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listener.ItemClickListener;

public class ChildCardBinder extends ItemViewBinder<Vod, ChildCardBinder.ChildViewHolder> implements View.OnClickListener {

    /**
     * Stays null until setItemClickListener is called; clicks are ignored while it is null.
     */
    public ItemClickListener itemClickListener;
    
    /**
     * Read on each bind; only loads started after a change see the new value, and covers already
     * bound are not reloaded.
     */
    public boolean scrolling;

    public ChildCardBinder() {
        // The subscription is sticky, so the most recently posted UpdateEvent is delivered right
        // after registration and scrolling starts from it.
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public ChildViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_card_child, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChildViewHolder holder, @NonNull Vod item) {

        // The item rides on the view itself so onClick can recover it without looking up an
        // adapter position.
        holder.itemView.setTag(R.id.itemData, item);
        holder.itemView.setOnClickListener(this);

        // Items are expected to be VodBean; this cast runs before the instanceof checks below and
        // throws ClassCastException for any other Vod.
        ChildViewHolder.getTitle(holder).setText(((VodBean) item).getVodName());
        // The blurb view is hidden on every bind in this card.
        ChildViewHolder.getVodBlurb(holder).setVisibility(View.GONE);

        // 获取版本相关信息（仅 VodBean 类型）
        String versionName = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionName() : null;
        String versionIcon = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionIcon() : null;
        String versionFormat = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionFormat() : null;
        String versionTagLabel = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionTag() : null;

        // 如果有版本名称，显示版本标签（优先使用版本标签）
        if (!TextUtils.isEmpty(versionName)) {
            // In this branch the block further down leaves upTitle's visibility untouched, because
            // both of its conditions require an empty versionName.
            ChildViewHolder.getTip(holder).setVisibility(View.GONE);
            ChildViewHolder.getUpTitle(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
            // 使用 TagStyler 绑定版本标签
            TagStyler.bindTag(ChildViewHolder.getUpTitle(holder), holder.getAdapterPosition(),
                    null, versionName, versionIcon, versionFormat, 0xFFED9F2F, 8);
        } else {
            // 显示普通标签
            TagStyler.bindTag(ChildViewHolder.getTip(holder), holder.getAdapterPosition(),
                    ((VodBean) item).getTipText(), null, null, null, 0, 4);
        }

        // 如果有版本标签且没有版本名称，显示版本标签
        if (TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(versionTagLabel)) {
            // The free-text version tag is shown only when versionName is empty, in a fixed brown
            // colour on the same background as the version badge.
            ChildViewHolder.getUpTitle(holder).setVisibility(View.VISIBLE);
            ChildViewHolder.getUpTitle(holder).setText(versionTagLabel);
            ChildViewHolder.getUpTitle(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
            ChildViewHolder.getUpTitle(holder).setTextColor(Color.parseColor("#8B4513"));
        } else if (TextUtils.isEmpty(versionName)) {
            // 隐藏版本标签
            ChildViewHolder.getUpTitle(holder).setVisibility(View.GONE);
        }

        // 显示评分：只在评分不为0时显示
        if (((VodBean) item).getScore() != null && !((VodBean) item).getScore().equals("0.0") && !((VodBean) item).getScore().equals("0")) {
            // The check compares exact strings: "0", "0.0" and null hide the score, while "7.5" or
            // "0.00" are shown.
            ChildViewHolder.getScore(holder).setVisibility(View.VISIBLE);
            ChildViewHolder.getScore(holder).setText(((VodBean)item).getScore());
        } else {
            ChildViewHolder.getScore(holder).setVisibility(View.GONE);
        }

        String url = ((VodBean) item).getPicUrl();

        // Cancelling the previous Glide request and blanking the image must happen before the
        // empty-URL return, otherwise a recycled holder could keep or later receive another item's
        // cover.
        Glide.with(holder.itemView.getContext()).clear(ChildViewHolder.getIcon(holder));
        ChildViewHolder.getIcon(holder).setBackgroundResource(R.drawable.bg_yellow);
        ChildViewHolder.getIcon(holder).setImageResource(android.R.color.transparent);

        // An empty URL leaves only the bg_yellow background.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A tenth-size thumbnail is requested first; while scrolling is true only the cache is
        // consulted, so an uncached cover shows the bg_yellow error drawable until the item is
        // bound again.
        Glide.with(holder.itemView.getContext())
                .load(url)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .onlyRetrieveFromCache(scrolling)
                .into(ChildViewHolder.getIcon(holder));
    }

    public void unregisterEventBus(){
        EventBus.getDefault().unregister(this);
    }

    public void setItemClickListener(ItemClickListener baseItemClickListener) {
        this.itemClickListener = baseItemClickListener;
    }

    /**
     * Looks each view up once per holder; the static getters just return these fields.
     */
    public static class ChildViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView tip;
        public final TextView upTitle;
        public final TextView title;
        public final TextView vodBlurb; // 描述
        public final TextView score;

        public ChildViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_iv_card_child_icon);
            tip = (TextView) itemView.findViewById(R.id.item_tv_card_child_tip);
            upTitle = (TextView) itemView.findViewById(R.id.item_tv_card_child_up_title);
            title = (TextView) itemView.findViewById(R.id.item_tv_card_child_title);
            vodBlurb = (TextView) itemView.findViewById(R.id.item_tv_card_child_vod_blurb);
            score = (TextView) itemView.findViewById(R.id.item_tv_card_score);
        }

        public static TextView getTitle(ChildViewHolder holder) {
            return holder.title;
        }

        public static TextView getVodBlurb(ChildViewHolder holder) {
            return holder.vodBlurb;
        }

        public static TextView getTip(ChildViewHolder holder) {
            return holder.tip;
        }

        public static TextView getUpTitle(ChildViewHolder holder) {
            return holder.upTitle;
        }

        public static TextView getScore(ChildViewHolder holder) {
            return holder.score;
        }

        public static ImageView getIcon(ChildViewHolder holder) {
            return holder.icon;
        }
    }

    @Override
    public void onClick(View v) {
        // A view that never got this tag yields null and the click is dropped; a missing listener
        // drops it too.
        Object data = v.getTag(R.id.itemData);
        if (data == null) return;
        if (itemClickListener != null)
            itemClickListener.onItemClick(v, data);
    }
    
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent updateEvent){
        // Runs on the main thread, where binding also happens, so the next bind reads the new
        // value.
        scrolling = updateEvent.isScroll;
        System.out.println("=============="+scrolling);
    }
}
