/*
 * Binds one VodBean to a card with a poster, a name, an optional blurb and a tag line, and
 * forwards taps to an ItemClickListener. Each bind stores the bean on the item view under
 * R.id.itemData and registers the binder itself as click listener; onClick reads that tag back.
 * The tag line comes either from the bean's tip plus upTitle, or from a custom tag drawn on
 * upTitle. onEvent copies the scroll flag from posted UpdateEvents into scrolling.
 */
package app.vod.list;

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

import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import app.api.ApiConfig;

import listener.ItemClickListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VodCardBinder extends ItemViewBinder<VodBean, VodCardBinder.VodCardViewHolder> implements View.OnClickListener {
    public ItemClickListener itemClickListener;
    /**
     * Holds UpdateEvent.isScroll: true while a grid is dragging or settling, false once it is
     * idle.
     */
    public boolean scrolling;

    public static class VodCardViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView tip;
        public final TextView upTitle;
        public final TextView title;
        public final TextView blurb;

        public VodCardViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.item_iv_card_child_icon);
            this.tip = (TextView) view.findViewById(R.id.item_tv_card_child_tip);
            this.upTitle = (TextView) view.findViewById(R.id.item_tv_card_child_up_title);
            this.title = (TextView) view.findViewById(R.id.item_tv_card_child_title);
            this.blurb = (TextView) view.findViewById(R.id.item_tv_card_child_vod_blurb);
        }
    }

    @Override // me.drakeet.multitype.ItemViewBinder
    @NonNull
    public VodCardViewHolder onCreateViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
        return new VodCardViewHolder(layoutInflater.inflate(R.layout.item_card_child, viewGroup, false));
    }

    @Override // me.drakeet.multitype.ItemViewBinder
    public void onBindViewHolder(@NonNull VodCardViewHolder vodCardViewHolder, @NonNull VodBean vodBean) {
        // onClick passes this stored bean to the listener. Holders are recycled, so it must be
        // replaced on every bind.
        vodCardViewHolder.itemView.setTag(R.id.itemData, vodBean);
        vodCardViewHolder.itemView.setOnClickListener(this);
        vodCardViewHolder.title.setText(vodBean.getVodName());
        // 8 is View.GONE and 0 is View.VISIBLE. A null or empty blurb removes the line so it takes
        // no space. Any other blurb is shown, which undoes a GONE left by an earlier bind of this
        // recycled view.
        if (vodBean.getVodBlurb() == null || vodBean.getVodBlurb().isEmpty()) {
            vodCardViewHolder.blurb.setVisibility(8);
        } else {
            vodCardViewHolder.blurb.setVisibility(0);
            vodCardViewHolder.blurb.setText(vodBean.getVodBlurb());
        }
        String customTag = vodBean.getCustomTag();
        // Without a custom tag, the tip is styled by TagStyler and upTitle gets back its default
        // background and text colour. These are reset because the recycled view may last have
        // shown a custom tag.
        if (TextUtils.isEmpty(customTag)) {
            TagStyler.bindTag(vodCardViewHolder.tip, vodCardViewHolder.getAdapterPosition(), vodBean.getTip(), null, null, null, 0, 4);
            vodCardViewHolder.upTitle.setVisibility(0);
            vodCardViewHolder.upTitle.setText(vodBean.getUpTitle());
            vodCardViewHolder.upTitle.setBackgroundResource(R.drawable.shape_card_bottom_bg);
            vodCardViewHolder.upTitle.setTextColor(vodCardViewHolder.upTitle.getResources().getColor(cn.zentetra.av.R.color.app_bg));
        } else {
            // A custom tag hides tip and is drawn on upTitle, using the custom-tag background, the
            // bean's own text and background colours, and a fixed parsed colour.
            vodCardViewHolder.tip.setVisibility(8);
            vodCardViewHolder.upTitle.setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(vodCardViewHolder.upTitle, vodCardViewHolder.getAdapterPosition(), null, customTag, vodBean.getCustomTagTextColor(), vodBean.getCustomTagBgColor(), Color.parseColor("#ED9F2F"), 8);
        }
        // Resetting to the placeholder background and a transparent image keeps the previous
        // bean's poster from showing while the new one loads.
        vodCardViewHolder.icon.setBackgroundResource(R.drawable.bg_yellow);
        vodCardViewHolder.icon.setImageResource(android.R.color.transparent);
        // The base URL and vodPic are joined with no separator, so base B and pic p/1.jpg give
        // Bp/1.jpg; one side must supply the slash.
        String str = ApiConfig.getRemoteBaseUrl() + vodBean.getVodPic();
        // For an empty or null vodPic, any Glide request still bound to this view is cancelled, so
        // a late load for the previous bean cannot fill it.
        if (TextUtils.isEmpty(vodBean.getVodPic())) {
            Glide.with(vodCardViewHolder.itemView.getContext()).clear(vodCardViewHolder.icon);
            vodCardViewHolder.icon.setImageResource(android.R.color.transparent);
            return;
        }
        // A thumbnail at 10% size appears first. All decoded forms are cached on disk, placeholder
        // and error show the same drawable, and dontAnimate skips the crossfade on recycled views.
        Glide.with(vodCardViewHolder.itemView.getContext()).load(str).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_yellow).error(R.drawable.bg_yellow).dontAnimate().into(vodCardViewHolder.icon);
    }

    public void setItemClickListener(ItemClickListener baseItemClickListener) {
        this.itemClickListener = baseItemClickListener;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Object tag = view.getTag(R.id.itemData);
        // Taps on a view with no stored bean, or made before a listener is set, are dropped.
        if (tag == null || this.itemClickListener == null) {
            return;
        }
        this.itemClickListener.onItemClick(view, tag);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent updateEvent) {
        this.scrolling = updateEvent.isScroll;
    }
}
