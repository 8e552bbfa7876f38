package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.zentetra.vod.R;

import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import androidx.annotation.LayoutRes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史展示控件。
 * <p>
 * 支持展示、点击、长按删除及展开历史记录，并管理展开按钮的显示状态。
 * </p>
 * <p>
 * Useful shared state: 使用 {@link CacheDiskStaticUtils} 持久化搜索历史。
 * </p>
 */
public class SeekHistoryView extends FlexboxLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * 搜索历史缓存 key。
     * <p>
     * Useful shared state: 历史数据写入 {@link CacheDiskStaticUtils}。
     * </p>
     * <p>
     * Change risk: 修改后会导致已有历史无法读取。
     * </p>
     */
    public static final String HISTORY_KEY = "KEY_SEEK_HISTORY";
    public static final int DEFAULT_ROWS = 2;
    public static final int DEFAULT_SPACING = 3;
    /**
     * 收起状态最多展示历史项。
     * <p>
     * Useful shared state: 每次取前 6 项展示。
     * </p>
     * <p>
     * Change risk: 修改后首屏展示数量和展开按钮条件会变化。
     * </p>
     */
    public static final int MAX_VISIBLE_COLLAPSED = 6;
    /**
     * 历史项布局资源。
     * <p>
     * Useful shared state: 每条历史记录使用 TextView 展示。
     * </p>
     */
    @LayoutRes
    public static final int ITEM_LAYOUT = R.layout.item_seek_history;
    /**
     * 展开按钮布局资源。
     * <p>
     * Useful shared state: 历史超过限制时显示展开标签。
     * </p>
     */
    @LayoutRes
    public static final int EXPAND_LAYOUT = R.layout.item_seek_history_expand;

    /**
     * 当前内存历史数据。
     * <p>
     * Useful shared state: 所有渲染、增删、持久化都基于该对象。
     * </p>
     */
    public HistoryData history;
    /**
     * 展开按钮视图。
     * <p>
     * Useful shared state: 收起状态显示，展开全部后隐藏。
     * </p>
     */
    public View expandView;
    /**
     * 历史项点击回调。
     * <p>
     * Useful shared state: 点击普通历史标签时通知外部。
     * </p>
     */
    public OnItemClickListener itemClickListener;
    /**
     * 是否已展开全部历史。
     * <p>
     * Useful shared state: 控制收起态 6 项和展开态全部展示。
     * </p>
     */
    public boolean expanded = false;

    /**
     * 创建默认样式的历史搜索控件。
     *
     * @param context 当前上下文，不能为空
     */
    public SeekHistoryView(Context context) {
        this(context, null);
    }

    /**
     * 创建 XML 样式的历史搜索控件。
     *
     * @param context 当前上下文，不能为空
     * @param attrs   XML 属性，可为空
     */
    public SeekHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 创建带默认样式属性的历史搜索控件。
     *
     * @param context      当前上下文，不能为空
     * @param attrs        XML 属性，可为空
     * @param defStyleAttr 默认样式资源 id，0 表示不使用
     */
    public SeekHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The disk cache is read during construction, so every instance starts from the saved
        // history.
        initView();
    }

    /**
     * 展开全部历史记录。
     * <p>Key behavior: 设置状态并重新渲染。
     *
     * @param v 展开按钮视图，当前实现仅用于触发
     */
    private void onExpandClick(View v) {
        // 设置展开状态为 true。
        expanded = true;
        // 重新渲染全部历史。
        renderHistory();
    }

    /**
     * 添加一条搜索历史。
     * <p>
     * Key behavior: 重复词会移动到最前，最多保留 10 条。
     * </p>
     *
     * @param item 搜索关键字
     */
    public void addHistory(String item) {
        // 检查历史数据是否存在。
        if (history == null || history.getItems() == null) {
            // After initView the list is non-null, so adds are dropped only if history or its list
            // is later set to null.
            return;
        }
        // 如果条目已存在，先移除。
        if (history.getItems().contains(item)) {
            // 获取条目索引。
            int index = history.getItems().indexOf(item);
            // 移除条目。
            history.getItems().remove(item);
        }
        // 添加到开头。
        history.getItems().add(0, item);

        // 如果超过最大数量，移除最后一条。
        if (history.getItems().size() > 10) {
            // 移除最后一条。
            history.getItems().remove(10);
        }

        // 保存历史数据到缓存。
        CacheDiskStaticUtils.put(HISTORY_KEY, history);
        // 重置展开状态。
        expanded = false;
        // 重新渲染。
        renderHistory();
    }

    /**
     * 清空全部搜索历史。
     * <p>
     * Key behavior: 清空内存和磁盘缓存，并移除视图。
     * </p>
     */
    public void clearHistory() {
        // 清空内存数据。
        if (history != null && history.getItems() != null) {
            // 清空数组。
            history.getItems().clear();
        }
        // 移除所有标签。
        this.removeAllViews();
        // 持久化空数据。
        CacheDiskStaticUtils.put(HISTORY_KEY, new HistoryData());
        // 重置展开状态。
        expanded = false;
    }

    /**
     * 设置历史数据并更新界面。
     * <p>
     * Key behavior: 为空时创建空数据；列表为空时初始化空列表，否则渲染。
     * </p>
     *
     * @param historyData 要展示的历史数据，可为空
     */
    public final void loadHistory(HistoryData historyData) {
        // A null result means nothing was cached and is treated as an empty history.
        if (historyData == null) {
            historyData = new HistoryData();
        }
        // This same object is edited in place later and saved again with put().
        history = historyData;

        // A null list, as saved by clearHistory, becomes an empty list. Nothing is rendered, since
        // there is nothing to show.
        if (history.getItems() == null) {
            history.setItems(new ArrayList<>());
        } else {
            renderHistory();
        }
    }

    /**
     * 初始化布局参数并加载本地缓存。
     * <p>Key behavior: 设置 FlexboxLayout 排列属性,从 {@link CacheDiskStaticUtils} 读取历史,再调用 {@link #loadHistory} 完成首次渲染。</p>
     */
    public final void initView() {
        // 设置对齐方式为顶部对齐。
        setAlignItems(AlignItems.FLEX_START);
        // 设置换行方式。
        setFlexWrap(FlexWrap.WRAP);
        // 设置排列方向为水平。
        setFlexDirection(FlexDirection.ROW);
        // 设置主轴对齐方式为左对齐。
        setJustifyContent(JustifyContent.FLEX_START);

        // 从缓存获取历史数据。
        HistoryData historyData = (HistoryData) CacheDiskStaticUtils.getSerializable(HISTORY_KEY);
        // A missing cache entry yields null, which loadHistory handles.
        loadHistory(historyData);
    }

    /**
     * 渲染历史标签。
     * <p>Key behavior: 收起时只取前 6 项；展开后取全部；超过 6 项且未展开时添加展开按钮。</p>
     */
    public final void renderHistory() {
        // 先清除所有子视图。
        removeAllViews();

        // 检查历史数据是否存在。
        if (history == null || history.getItems() == null) {
            // With no list the layout stays empty. With 8 items, for example, the collapsed state
            // shows 6 tags with the expand button last, and the expanded state shows 8 tags and no
            // button.
            return;
        }

        // 获取条目列表。
        List<String> items = history.getItems();
        // 确定显示的条目数量。
        int count = expanded ? items.size() : Math.min(items.size(), MAX_VISIBLE_COLLAPSED);

        // 遍历要显示的条目。
        for (int i = 0; i < count; i++) {
            // 获取当前条目。
            String itemText = items.get(i);
            // 创建条目视图。
            TextView itemView = (TextView) LayoutInflater.from(getContext()).inflate(
                    ITEM_LAYOUT, this, false);
            // 设置文本。
            itemView.setText(itemText);
            // 设置点击监听。
            itemView.setOnClickListener(this);
            // 设置长按监听。
            itemView.setOnLongClickListener(this);
            // 添加到布局。
            this.addView(itemView);
        }

        // 如果超过显示数量，添加展开按钮。
        if (items.size() > MAX_VISIBLE_COLLAPSED && !expanded) {
            // 创建展开视图。
            expandView = LayoutInflater.from(getContext()).inflate(
                    EXPAND_LAYOUT, this, false);

            // 设置展开点击监听器。
            expandView.setOnClickListener(this::onExpandClick);

            // 添加到布局。
            this.addView(expandView);
        }
    }

    @Override
    public void onClick(View v) {
        // 检查是否为展开按钮。
        if (v == expandView) {
            // 不在这里处理，由 expandView 的监听器处理。
            return;
        }

        // 获取条目文本。
        String text = ((TextView) v).getText().toString();

        // 执行点击监听器。
        if (itemClickListener != null) {
            // Every view given this listener is a TextView inflated from ITEM_LAYOUT, so the cast
            // holds.
            itemClickListener.onClick(v, text);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // 检查历史数据是否存在。
        if (history == null || history.getItems() == null) {
            // With no history there is nothing to delete, but the press is still consumed.
            return true;
        }

        // 获取条目文本。
        String text = ((TextView) v).getText().toString();

        // 从集合中移除。
        history.getItems().remove(text);

        // 保存到缓存。
        CacheDiskStaticUtils.put(HISTORY_KEY, history);

        // 重新渲染。
        renderHistory();

        // Removes the first item with this text and keeps the current expanded state. A collapsed
        // list that falls to 6 items loses its expand button. Returning true keeps a click from
        // following the long press.
        return true;
    }

    /**
     * 点击事件监听器接口。
     */
    public interface OnItemClickListener {
        /**
         * 条目被点击。
         *
         * @param view 被点击的视图
         * @param item 条目文本
         */
        void onClick(View view, String item);
    }

    /**
     * 设置条目点击监听器。
     *
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // 存储监听器。
        this.itemClickListener = listener;
    }

    /**
     * 历史数据缓存对象。
     * <p>
     * Useful shared state: 该对象会被 {@link CacheDiskStaticUtils} 序列化保存。
     * </p>
     * <p>
     * Change risk: 修改字段或 serialVersionUID 会影响本地历史兼容性。
     * </p>
     */
    public static class HistoryData implements Serializable {
        /**
         * Java 序列化版本号。
         * <p>
         * Useful shared state: 控制本地缓存反序列化兼容性。
         * </p>
         * <p>
         * Change risk: 修改会导致已有缓存无法读取。
         * </p>
         */
        private static final long serialVersionUID = -9089707979039572411L;
        /**
         * 历史关键字列表。
         * <p>
         * Useful shared state: 最新历史在列表首位。
         * </p>
         */
        public List<String> items;

        /**
         * This can be null, as in the empty HistoryData saved by clearHistory, so callers check it
         * before use.
         */
        public List<String> getItems() {
            return items;
        }

        public void setItems(List<String> items) {
            this.items = items;
        }

    }
}
