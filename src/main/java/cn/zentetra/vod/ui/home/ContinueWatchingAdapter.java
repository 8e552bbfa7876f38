/*
 * Binds each watch-history entry to a card showing its title, a percentage label, a themed bar
 * whose width is the watched fraction of the available width, and a cover loaded with Glide. The
 * label colour follows the system night mode, while the bar always uses the theme colour.
 */
package cn.zentetra.vod.ui.home;

import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PlayScoreBean;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.config.ThemeUtils;

/**
 * 继续观看卡片列表适配器
 */
public class ContinueWatchingAdapter extends BaseQuickAdapter<PlayScoreBean, BaseViewHolder> {

    public ContinueWatchingAdapter(List<PlayScoreBean> data) {
        super(R.layout.item_continue_watching_card, data);
    }

    @Override
    public void convert(BaseViewHolder helper, PlayScoreBean item) {
        // A null entry leaves the recycled card showing whatever it was last bound to.
        if (item == null) {
            return;
        }

        // 设置标题
        helper.setText(R.id.tv_continue_title, item.getDisplayTitleForList());

        // 设置进度文本："观看至 42%"
        int percentage = (int)(item.getPercentage() * 100);
        // The fraction is scaled to whole percent by truncation, so 0.427 shows as 42 and 0.999 as
        // 99.
        String progressText = "观看至 " + percentage + "%";
        helper.setText(R.id.tv_continue_progress, progressText);

        // 适配深色/浅色模式的文字颜色
        android.content.res.Configuration config = helper.itemView.getResources().getConfiguration();
        // The night bits of uiMode are masked out and compared with the "yes" value, so any other
        // value, including undefined, takes the light-mode colour.
        boolean isDarkMode = (config.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        if (isDarkMode) {
            // 深色模式使用主要文字颜色
            helper.setTextColor(R.id.tv_continue_progress, 
                androidx.core.content.ContextCompat.getColor(helper.itemView.getContext(), R.color.color_text_primary));
        } else {
            // 浅色模式使用主题色
            helper.setTextColor(R.id.tv_continue_progress, ThemeUtils.getThemeColor(helper.itemView.getContext()));
        }

        // 设置进度条颜色为主题色
        android.view.View progressBar = helper.getView(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setBackgroundColor(ThemeUtils.getThemeColor(helper.itemView.getContext()));
        }

        // 设置进度条宽度：根据宽度和百分比计算
        // 未测量完成时使用post延迟设置
        if (progressBar != null && helper.itemView.getWidth() > 0) {
            // 卡片宽度已知，直接计算进度条宽度
            int cardWidth = helper.itemView.getWidth();
            // With a 300 px card and a fraction of 0.5 the bar is set to 150 px; requestLayout is
            // needed because changing the params alone does not re-measure the view.
            int progressWidth = (int)(cardWidth * item.getPercentage());
            progressBar.getLayoutParams().width = progressWidth;
            progressBar.requestLayout();
        } else {
            // 卡片还未测量完成，使用post延迟设置，按父视图宽度计算
            progressBar.post(() -> {
                // Runs after the current layout pass, when the parent may have been measured; if
                // the parent still reports zero width, the bar keeps its previous width.
                if (progressBar.getParent() != null && ((View) progressBar.getParent()).getWidth() > 0) {
                    int parentWidth = ((View) progressBar.getParent()).getWidth();
                    int progressWidth = (int)(parentWidth * item.getPercentage());
                    progressBar.getLayoutParams().width = progressWidth;
                    progressBar.requestLayout();
                }
            });
        }

        // 显示播放图标
        helper.setVisible(R.id.iv_play_icon, true);

        // 加载封面图
        Glide.with(helper.itemView.getContext())
            .load(item.getVodImgUrl())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into((ImageView) helper.getView(R.id.iv_continue_thumb));
    }
}
