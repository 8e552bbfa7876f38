package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.ColorResolver;

import app.config.ThemeUtils;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.SearchHotItemBean;

import com.blankj.utilcode.util.ColorUtils;

import androidx.annotation.NonNull;

import me.drakeet.multitype.ItemViewBinder;

import listener.ItemClickListener;

/**
 * Binds one hot-search row, and the binder itself is the click listener for every row.
 */
public class SearchHotBinder extends ItemViewBinder<SearchHotItemBean, SearchHotBinder.HotViewHolder>

        implements View.OnClickListener {

    public ItemClickListener clickListener;


    @Override

    public void onBindViewHolder(@NonNull HotViewHolder viewHolder, @NonNull SearchHotItemBean item) {

        // The rank shown is the 1-based adapter position.
        int position = this.getPosition(viewHolder);

        TextView tv = viewHolder.itemView.findViewById(R.id.tv);

        TextView tvSort = viewHolder.itemView.findViewById(R.id.tvSort);

        TextView tagView = viewHolder.itemView.findViewById(R.id.tv_hot_tag);

        tv.setText(item.getKeyword() != null ? item.getKeyword() : "");

        // The item rides on the view tag so the shared onClick knows which row was tapped.
        tv.setTag(R.id.itemData, item);

        tv.setOnClickListener(this);

        // Ranks 1 to 3 get red, the theme color and yellow; the rest are gray.
        if (position == 0) {

            tvSort.setTextColor(ColorUtils.getColor(R.color.red));

        } else if (position == 1) {

            tvSort.setTextColor(ThemeUtils.getThemeColor(tvSort.getContext()));

        } else if (position == 2) {

            tvSort.setTextColor(ColorUtils.getColor(R.color.yellow));

        } else {

            tvSort.setTextColor(ColorUtils.getColor(R.color.gray_999));

        }
        tvSort.setText(String.valueOf(position + 1));


        // The badge is trimmed and lowercased, so " HOT " counts as "hot", and a null badge shows
        // no tag.
        String badge = item.getBadge() != null ? item.getBadge().trim().toLowerCase() : "";


        // Any other badge value hides the tag.
        boolean hasTag = "hot".equals(badge) || "new".equals(badge) || "rec".equals(badge);


        if (hasTag) {

            tagView.setVisibility(View.VISIBLE);


            // Compact text labels: 热 / 新 / 荐

            if ("hot".equals(badge)) {

                tagView.setText("热");

            } else if ("new".equals(badge)) {

                tagView.setText("新");

            } else {

                tagView.setText("荐");

            }


            // 3dp corner radius

            float radiusPx = 3f * tagView.getResources().getDisplayMetrics().density;


            // Resolve colors: use the item's values if present, else fall back to badge-type defaults

            // tagColor -> text/spot color, tagColorHover -> background bubble color

            int textColor = ColorResolver.resolve(item.getTagColor(), badgeTextColor(badge));

            // badgeBgColor is fully transparent for every badge, so the fallback alone draws no
            // bubble.
            int bgColor = ColorResolver.resolve(item.getTagColorHover(), badgeBgColor(badge));


            tagView.setTextColor(textColor);


            // Fully transparent background color -> no background, text only

            if (Color.alpha(bgColor) == 0) {

                tagView.setBackground(null);

            } else {

                tagView.setBackground(roundedBackground(bgColor, radiusPx));

            }

        } else {

            // Visibility must be reset here because rows are recycled.
            tagView.setVisibility(View.GONE);

            tagView.setBackground(null);

        }

    }


    /**
     * Returns the text color for the given badge type.
     *
     * @param badge normalized tag string ('hot', 'new', 'rec')
     */

    public static int badgeTextColor(String badge) {

        // "hot" and any other value fall through to red.
        if ("new".equals(badge)) {

            return 0xFF67C23A;   // green 新 (AARRGGBB)

        } else if ("rec".equals(badge)) {

            return 0xFF409EFF;   // blue 荐

        }

        return 0xFFF56C6C;       // red 热 (default)

    }


    /**
     * Returns the rounded-rect background color for the given badge type.
     *
     * @param badge normalized tag string ('hot', 'new', 'rec')
     */

    public static int badgeBgColor(String badge) {

        // onBindViewHolder treats zero alpha as no background.
        return 0x00000000;       // transparent background — text only

    }


    /**
     * Builds a rounded-rect GradientDrawable programmatically with the given color.
     */
    public static GradientDrawable roundedBackground(int bgColor, float radiusPx) {

        GradientDrawable shape = new GradientDrawable();

        shape.setCornerRadius(radiusPx);

        shape.setColor(bgColor);

        return shape;

    }


    @Override

    public void onClick(View v) {

        // With no listener set, taps are ignored.
        if (this.clickListener != null) {

            Object tag = v.getTag(R.id.itemData);

            this.clickListener.onItemClick(v, tag);

        }

    }


    @NonNull

    @Override

    public HotViewHolder onCreateViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {

        return new HotViewHolder(layoutInflater.inflate(R.layout.item_seek_hot, viewGroup, false));

    }


    public void setClickListener(ItemClickListener baseItemClickListener) {

        this.clickListener = baseItemClickListener;

    }


    public static class HotViewHolder extends RecyclerView.ViewHolder {

        public HotViewHolder(@NonNull View itemView) {

            super(itemView);

        }

    }

}
