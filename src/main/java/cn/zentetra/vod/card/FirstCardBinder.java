/*
 * Binds a Vod item to the larger first-card layout in a MultiType list. onBindViewHolder fills
 * title and blurb, shows either a version badge through TagStyler or a plain tip, reuses the
 * upTitle view for the score when there is no version name, and loads a cover preferring the card
 * image over the regular picture. Clicks hand the bound item to itemClickListener, and the sticky
 * UpdateEvent received through the default EventBus sets scrolling, which limits later image loads
 * to the cache. The constructor registers with the bus, so unregisterEventBus must be called when
 * the binder is retired.
 */
package cn.zentetra.vod.card;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeUtils;
import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listener.ItemClickListener;

public class FirstCardBinder extends ItemViewBinder<Vod, FirstCardBinder.FirstCardViewHolder> implements View.OnClickListener {

    /**
     * Stays null until setItemClickListener; clicks are ignored while it is null.
     */
    public ItemClickListener itemClickListener;
    
    public boolean scrolling;

    public FirstCardBinder() {
        // Sticky subscription: the latest posted UpdateEvent arrives right after registering and
        // sets scrolling before the first bind.
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public FirstCardViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_card_first_child, parent, false);
        return new FirstCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FirstCardViewHolder holder, @NonNull Vod item) {

        // Kept on the view so onClick can hand the exact bound item to the listener.
        holder.itemView.setTag(R.id.itemData, item);
        holder.itemView.setOnClickListener(this);

        FirstCardViewHolder.getTitle(holder).setText(((VodBean) item).getVodName());
        // Unlike the child card, the blurb is filled here and its visibility is not changed.
        FirstCardViewHolder.getVodBlurb(holder).setText(((VodBean) item).getVodBlurb());

        // 获取版本相关信息（仅 VodBean 类型）
        String versionName = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionName() : null;
        String versionIcon = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionIcon() : null;
        String versionFormat = (item instanceof cn.zentetra.vod.bean.VodBean) ? ((cn.zentetra.vod.bean.VodBean)item).getVersionFormat() : null;

        // 如果有版本名称，显示版本标签（优先使用版本标签）
        if (!TextUtils.isEmpty(versionName)) {
            // In this branch the score block below is skipped entirely, so upTitle carries only
            // the version badge.
            FirstCardViewHolder.getTip(holder).setVisibility(View.GONE);
            FirstCardViewHolder.getUpTitle(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
            // 使用 TagStyler 绑定版本标签
            TagStyler.bindTag(FirstCardViewHolder.getUpTitle(holder), holder.getAdapterPosition(),
                    null, versionName, versionIcon, versionFormat, 0xFFED9F2F, 8);
        } else {
            // 显示普通标签
            TagStyler.bindTag(FirstCardViewHolder.getTip(holder), holder.getAdapterPosition(),
                    ((VodBean) item).getTipText(), null, null, null, 0, 4);
        }

        // 没有版本名称且评分不为0时，显示评分
        if (TextUtils.isEmpty(versionName) && ((VodBean) item).getScore() != null && !((VodBean) item).getScore().equals("0.0") && !((VodBean) item).getScore().equals("0")) {
            // upTitle doubles as the score label, in the theme colour with fake bold and the score
            // text exactly as supplied; "0" and "0.0" hide it, "8.1" shows it.
            FirstCardViewHolder.getUpTitle(holder).setVisibility(View.VISIBLE);
            FirstCardViewHolder.getUpTitle(holder).setTextColor(ThemeUtils.getThemeColor(holder.itemView.getContext()));
            FirstCardViewHolder.getUpTitle(holder).getPaint().setFakeBoldText(true);
            FirstCardViewHolder.getUpTitle(holder).setText(((VodBean) item).getScore());
        } else if (TextUtils.isEmpty(versionName)) {
            // 隐藏版本标签
            FirstCardViewHolder.getUpTitle(holder).setVisibility(View.GONE);
        }

        // The card image wins when present; an empty or null card URL falls back to the regular
        // picture, so "" with a picture URL of "a.jpg" loads "a.jpg".
        String url = ((VodBean) item).getCardPicUrl();

        if(StringUtils.isEmpty(url)){
            url=((VodBean) item).getPicUrl();
        }

        // Reset before the possible early return so a recycled holder never keeps the previous
        // item's cover or receives its late-finishing request.
        Glide.with(holder.itemView.getContext()).clear(FirstCardViewHolder.getIcon(holder));
        FirstCardViewHolder.getIcon(holder).setBackgroundResource(R.drawable.bg_yellow);
        FirstCardViewHolder.getIcon(holder).setImageResource(android.R.color.transparent);

        // With both URLs empty only the bg_yellow background remains.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // onlyRetrieveFromCache(scrolling) means a cover missing from the cache while scrolling
        // shows bg_yellow and is fetched only on a later bind.
        Glide.with(holder.itemView.getContext())
                .load(url)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .onlyRetrieveFromCache(scrolling)
                .into(FirstCardViewHolder.getIcon(holder));
    }

    public void unregisterEventBus(){
        EventBus.getDefault().unregister(this);
    }

    public void setItemClickListener(ItemClickListener baseItemClickListener) {
        this.itemClickListener = baseItemClickListener;
    }

    public static class FirstCardViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView tip;
        public final TextView upTitle;
        public final TextView title;
        public final TextView vodBlurb;

        public FirstCardViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_iv_card_child_icon);
            tip = (TextView) itemView.findViewById(R.id.item_tv_card_child_tip);
            upTitle = (TextView) itemView.findViewById(R.id.item_tv_card_child_up_title);
            title = (TextView) itemView.findViewById(R.id.item_tv_card_child_title);
            vodBlurb = (TextView) itemView.findViewById(R.id.item_tv_card_child_vod_blurb);
        }

        public static TextView getTitle(FirstCardViewHolder holder) {
            return holder.title;
        }

        public static TextView getVodBlurb(FirstCardViewHolder holder) {
            return holder.vodBlurb;
        }

        public static TextView getTip(FirstCardViewHolder holder) {
            return holder.tip;
        }

        public static TextView getUpTitle(FirstCardViewHolder holder) {
            return holder.upTitle;
        }

        public static ImageView getIcon(FirstCardViewHolder holder) {
            return holder.icon;
        }
    }

    @Override
    public void onClick(View v) {
        // A null tag means the view was never bound by this binder, so the click is dropped.
        Object data = v.getTag(R.id.itemData);
        if (data == null) return;
        if (itemClickListener != null)
            itemClickListener.onItemClick(v, data);
    }
    
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent updateEvent){
        // Only later binds read the new value; cards already on screen are not rebound by this
        // handler.
        scrolling = updateEvent.isScroll;
        System.out.println("=============="+scrolling);
    }
}
