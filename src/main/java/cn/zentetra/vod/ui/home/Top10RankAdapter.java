/*
 * Binds each video of a ranking list to an item layout. The rank number comes from the row's
 * layout position, and a tag shows either a styled custom tag or a VIP label. The score shown
 * depends on whether isMovie treats the video as a film, and the cover is loaded with Glide over a
 * placeholder background. Each bind sets every view's state explicitly, since rows are recycled
 * between items.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.TagStyler;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import androidx.annotation.NonNull;

import java.util.List;

import com.bumptech.glide.load.MultiTransformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.request.RequestOptions;

public class Top10RankAdapter extends BaseQuickAdapter<VodBean, BaseViewHolder> {

    public Top10RankAdapter(List<VodBean> data) {
        super(R.layout.item_top10_rank_item, data);
    }

    /**
     * A type name equal to "电影" decides at once. Otherwise the media type is checked, or the type
     * label when the media type is null or empty, against "movie" case-insensitively or "电影" after
     * trimming.
     */
    public static boolean isMovie(@NonNull VodBean vodBean) {
        // 检查typeName字段
        TypeBean typeBean = vodBean.getType();
        if (typeBean != null && typeBean.getTypeName() != null) {
            if ("电影".equals(typeBean.getTypeName())) {
                return true;
            }
        }
        // 检查类型字段（movie 或 电影）
        String typeStr = vodBean.getMediaType();
        if (typeStr == null || typeStr.isEmpty()) {
            typeStr = vodBean.getTypeLabel();
        }
        if (typeStr != null) {
            String t = typeStr.trim();
            return t.equalsIgnoreCase("movie") || "电影".equals(t);
        }
        return false;
    }

    @Override
    public void convert(@NonNull BaseViewHolder vh, VodBean item) {
        if (item == null) {
            return;
        }

        int position = vh.getLayoutPosition();
        
        // 显示排名数字
        TextView tvRankNum = vh.getView(R.id.tv_rank_num);
        // Example: the row at layout position 0 shows 1, so the list order is the ranking.
        tvRankNum.setText(String.valueOf(position + 1));
        tvRankNum.getPaint().setFakeBoldText(true); // 加粗字体
        
        // 设置背景为透明
        tvRankNum.setBackgroundColor(0); // 透明
        
        // 设置数字颜色为白色（统一白色）
        tvRankNum.setTextColor(0xFFFFFFFF); // 白色
        
        // 清除阴影
        tvRankNum.setShadowLayer(0, 0, 0, 0);
        // Derives a bold typeface from the current one, in addition to the fake-bold paint flag
        // set above.
        tvRankNum.setTypeface(Typeface.create(tvRankNum.getTypeface(), Typeface.BOLD));

        TextView tvVipTag = vh.getView(R.id.tv_vip_tag);
        String customTag = item.getCustomTag();
        // A non-empty custom tag takes precedence over the VIP label; TagStyler receives the bind
        // position, the item's style and colors, plus the fixed color and the 8 passed here.
        if (customTag != null && !customTag.isEmpty()) {
            tvVipTag.setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(tvVipTag, vh.getBindingAdapterPosition(), item.getTagStyle(), customTag,
                    item.getTagColor(), item.getTagBgColor(), Color.parseColor("#ED9F2F"), 8);
        } else {
            String vipLb = item.getVipLabel();
            if (vipLb != null && !vipLb.isEmpty()) {
                tvVipTag.setVisibility(View.VISIBLE);
                tvVipTag.setText(vipLb);
                tvVipTag.setTextColor(Color.parseColor("#8B4513"));
                tvVipTag.setBackgroundResource(R.drawable.bg_version_tag_custom);
            } else {
                // With neither tag nor label, the tag view is hidden, so a recycled row does not
                // keep an earlier item's tag.
                tvVipTag.setVisibility(View.GONE);
            }
        }

        // 显示名称
        vh.setText(R.id.tv_name, item.getVodName());

        // 根据类型显示不同的分数字段
        TextView tvScore = vh.getView(R.id.tv_score);
        boolean isMovie = isMovie(item);
        
        if (isMovie) {
            // 电影显示豆瓣分数
            String doubanScore = item.getDoubanScore();
            // A missing score shows as empty text rather than leaving the previous row's score.
            tvScore.setText(doubanScore != null ? doubanScore : "");
        } else {
            // 其他类型显示TMDB分数
            String tmdbRate = item.getTmdbRate();
            tvScore.setText(tmdbRate != null ? tmdbRate : "");
        }

        // 确定图片URL：优先使用图片字段，否则使用封面字段
        String imageUrl = null;
        if (item.getPicUrl() != null && !item.getPicUrl().isEmpty()) {
            imageUrl = item.getPicUrl();
        } else if (item.getCoverUrl() != null && !item.getCoverUrl().isEmpty()) {
            imageUrl = item.getCoverUrl();
        }

        // 加载封面图片
        MultiTransformation mt = new MultiTransformation<>(
                new CenterCrop(),
                new jp.wasabeef.glide.transformations.RoundedCornersTransformation(2, 0, jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL)
        );

        ImageView iv = vh.getView(R.id.iv_cover);
        // 设置背景为黄色
        iv.setBackgroundResource(R.drawable.bg_yellow);
        // 先清空图片
        iv.setImageResource(android.R.color.transparent);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(App.getInstance())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(RequestOptions.bitmapTransform(mt)
                            .placeholder(R.drawable.bg_yellow)
                            .error(R.drawable.bg_yellow))
                    .into(iv);
        } else {
            // 如果没有图片URL，只显示背景
            Glide.with(App.getInstance()).clear(iv);
            iv.setImageResource(android.R.color.transparent);
        }
    }
}
