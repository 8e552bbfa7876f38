/*
 * Shows tag chips from an AllTagsDialog.TagItem list, each with a background drawn in code: the
 * theme color when selected and translucent white otherwise. A tap plays a shrink-and-restore
 * animation, and only after it ends is the tag's own stored position passed to the registered
 * OnItemClickListener. The list is held by reference, not copied.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeUtils;

import cn.zentetra.vod.R;

import com.blankj.utilcode.util.LogUtils;

import androidx.annotation.NonNull;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    public final List<AllTagsDialog.TagItem> tags;
    public final Context context;

    public TagAdapter(Context context, List<AllTagsDialog.TagItem> tags) {
        this.context = context;
        this.tags = tags;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_all_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        AllTagsDialog.TagItem tag = tags.get(position);
        // A null entry is skipped without binding.
        if (tag == null) return;

        holder.tagName.setText(tag.getName());

        // 使用TextView的selected状态来设置样式
        boolean isSelected = tag.isSelected();
        // Setting the selected state lets state-dependent resources on the text view follow the
        // selection, alongside the drawable below.
        holder.tagName.setSelected(isSelected);

        // 动态创建背景drawable，支持主题色
        GradientDrawable background = createTagBackground(holder.itemView, isSelected);
        holder.tagName.setBackground(background);

        // 设置点击事件 - 点击动画结束后才调用回调
        holder.itemView.setOnClickListener(v -> {
            // 禁用点击，防止重复点击
            v.setEnabled(false);

            // 添加点击效果动画
            v.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        // This runs after the 100 ms shrink to 0.95. The 100 ms restore then
                        // re-enables the view and calls the listener, so the callback fires about
                        // 200 ms after the tap, and taps during the animation are ignored.
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .withEndAction(() -> {
                                    // 重新启用点击
                                    v.setEnabled(true);

                                    // 只有动画完成后才调用回调
                                    if (onItemClickListener != null) {
                                        LogUtils.d("AllTagsAdapter", "click tag: " + tag.getName() + " (position=" + tag.getPosition() + ")");
                                        // Passes tag.getPosition(), the position stored in the
                                        // item, not the holder's adapter position.
                                        onItemClickListener.onItemClick(tag.getPosition());
                                    }
                                })
                                .start();
                    })
                    .start();
        });
    }

    /**
     * 动态创建标签背景drawable，支持主题色
     */
    public final GradientDrawable createTagBackground(@NonNull View itemView, boolean isSelected) {
        // 获取屏幕密度
        float density = itemView.getResources().getDisplayMetrics().density;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 20 * 4 = 80 dp converted to pixels, e.g. 240 px at density 3.
        drawable.setCornerRadius(20 * 4f * density);

        if (isSelected) {
            // 选中状态：使用主题色
            int themeColor = ThemeUtils.getThemeColor(itemView.getContext());
            drawable.setColor(themeColor);
            // The stroke is about 1 dp wide and never under 1 px: density 0.75 rounds to 1 and
            // density 2.625 to 3.
            drawable.setStroke(Math.max(1, Math.round(density * 1)), themeColor);
        } else {
            // 未选中状态：半透明白色背景
            drawable.setColor(Color.parseColor("#40FFFFFF"));
            drawable.setStroke(Math.max(1, Math.round(density * 1)), Color.parseColor("#60FFFFFF"));
        }

        return drawable;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return tags != null ? tags.size() : 0;
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagName;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagName = itemView.findViewById(R.id.tv_tag_name);
        }
    }

    // 点击事件监听器
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Null until set; while it is null, taps still animate but nobody is notified.
     */
    public OnItemClickListener onItemClickListener;
}
