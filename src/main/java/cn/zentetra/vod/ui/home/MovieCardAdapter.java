/*
 * An adapter for list-style views that shows VodBean cards from a list it holds and changes in
 * place. getView reuses convertView, with a CardViewHolder kept in its tag. It sets the poster
 * height from the screen width only when a view is first inflated. It then fills the title, blurb,
 * a class or custom tag, a score-or-remarks line and a Glide poster. setItems replaces the
 * contents and notifies. addItems replaces without notifying and ignores an empty list, so
 * emptying the adapter has to go through clear.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ThemeUtils;
import app.session.ScreenSizeUtils;
import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.blankj.utilcode.util.ColorUtils;
import com.bumptech.glide.Glide;

import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MovieCardAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list directly. clear and addItems change that same list,
     * so it must be mutable and the caller sees every change.
     */
    public List<VodBean> items;
    public final LayoutInflater inflater;

    // 构造函数：传入数据列表
    public MovieCardAdapter(Context context, List<VodBean> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 清空当前列表并通知数据更新
     */
    public void clear() {
        items.clear();  // 清空列表
        notifyDataSetChanged();  // 通知适配器数据已更新
    }

    /**
     * 设置新的数据列表并通知数据更新
     */
    public void setItems(List<VodBean> items) {
        // addItems replaces rather than appends. An empty argument leaves the old items in place
        // but still triggers a refresh.
        addItems(items);
        notifyDataSetChanged();  // 通知适配器数据已更新
    }

    public void addItems(List<VodBean> items) {
        // Passing the adapter's own list would clear it before copying, leaving it empty.
        if (!items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();  // 返回列表的大小
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);  // 返回指定位置的项
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the ID means IDs are not stable across data changes.
        return position;  // 返回项的ID
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        // 如果convertView为空，则inflate一个新的布局
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_card_child, null);
            holder = new CardViewHolder();
            holder.poster = convertView.findViewById(R.id.item_iv_card_child_icon);

            ViewGroup.LayoutParams params = holder.poster.getLayoutParams();
            // 计算宽度和高度
            ScreenSizeUtils sizes = ScreenSizeUtils.INSTANCE;
            // Example: on a 1080px-wide screen at density 3, spacing is 12. (1080 - 12) / 3 = 356,
            // and the height is (int)(356 * 1.4) = 498. Only the height is set; the width comes
            // from the layout.
            int spacing = sizes.dpToPx(parent.getContext(), 4);
            int screenWidth = sizes.getScreenWidth(parent.getContext()) - spacing;
            int posterWidth = screenWidth / 3;
            int posterHeight = (int) (posterWidth * 1.4f);
            params.height =posterHeight;
            holder.poster.setLayoutParams(params);

            holder.tipText = convertView.findViewById(R.id.item_tv_card_child_tip);
            holder.upTitle = convertView.findViewById(R.id.item_tv_card_child_up_title);
            holder.title = convertView.findViewById(R.id.item_tv_card_child_title);
            holder.blurb = convertView.findViewById(R.id.item_tv_card_child_vod_blurb);
            // The sizing runs only for new views, so a reused view keeps the height computed when
            // it was inflated.
            convertView.setTag(holder);  // 将holder存储到convertView的tag中
        } else {
            holder = (CardViewHolder) convertView.getTag();  // 从convertView的tag中获取holder
        }

        // 获取当前项的数据
        VodBean item = items.get(position);
        holder.title.setText(item.getVodName());

        //电影简介
        if (item.getBlurb() == null || item.getBlurb().isEmpty()){
            holder.blurb.setVisibility(View.GONE);
        }else {
            holder.blurb.setVisibility(View.VISIBLE);
            holder.blurb.setText(item.getBlurb());
        }

        String tagName = item.getTagName();
        if (tagName == null || tagName.isEmpty()){
            // With no custom tag, tipText shows the class through TagStyler. upTitle shows either
            // the score or the remarks, depending on the type.
            TagStyler.bindTag(holder.tipText, position, item.getVodClass(), null, null, null, 0, 4);
            // A null type, or any type name other than the literal "电影", falls through to the
            // remarks branch.
            if (item.getType() != null && "电影".equals(item.getType().getTypeName())){
                holder.upTitle.setVisibility(View.VISIBLE);
                holder.upTitle.setTextColor(ThemeUtils.getThemeColor(holder.upTitle.getContext()));
                // Fake bold is switched off in the other branch, because the paint travels with
                // the reused view.
                holder.upTitle.getPaint().setFakeBoldText(true);
                holder.upTitle.setText(item.getScore());
            }else {
                holder.upTitle.setVisibility(View.VISIBLE);
                holder.upTitle.setTextColor(ColorUtils.getColor(R.color.white));
                holder.upTitle.setText(item.getRemarks());
                holder.upTitle.getPaint().setFakeBoldText(false);
            }
        }else {
            // A custom tag hides tipText and draws the tag on upTitle instead, with the item's own
            // colours.
            holder.tipText.setVisibility(View.GONE);
            holder.upTitle.setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(holder.upTitle, position, null, tagName
                    , item.getTagColor(), item.getTagTextColor(), 0, 8);
        }

        // 加载图片
        holder.poster.setBackgroundResource(R.drawable.bg_yellow);
        // Clearing the image first keeps a reused row from showing the previous card's poster
        // while loading.
        holder.poster.setImageResource(android.R.color.transparent);
        // The URL is passed as-is, without an emptiness check. The placeholder and the error image
        // are both the yellow background.
        Glide.with(holder.poster.getContext())
                .load(item.getPicUrl())
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .into(holder.poster);
        return convertView;  // 返回填充后的View
    }

    // ViewHolder用于优化列表项的绑定
    public static class CardViewHolder {
        public ImageView poster;
        public TextView tipText;
        public TextView upTitle;
        public TextView title;
        public TextView blurb;
    }
}
