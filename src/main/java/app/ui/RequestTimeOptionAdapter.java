/*
 * Shows a list of request time options as radio buttons and keeps exactly one marked through the
 * shared selectedIndex. setData loads only non-custom entries. selectFirst, selectByDays and a tap
 * on a row each move selectedIndex, rebind the affected rows and report the chosen item to the
 * listener. Clicks on the row itself are forwarded to its radio button, so every selection path
 * ends in onOptionClicked or one of the two select methods.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RequestMovieConfigBean;

import androidx.annotation.NonNull;

import app.config.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestTimeOptionAdapter extends RecyclerView.Adapter<RequestTimeOptionAdapter.OptionViewHolder> {

    public List<RequestMovieConfigBean> items = new ArrayList<>();
    public OnOptionSelectedListener listener;
    /**
     * -1 means nothing is selected; any other value is a position in items.
     */
    public int selectedIndex = -1;

    public interface OnOptionSelectedListener {
        void onSelected(RequestMovieConfigBean item);
    }

    public RequestTimeOptionAdapter(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    /** 重置选中状态到第一项，并通知监听器 */
    public void selectFirst() {
        // With no items the selection is cleared and no listener call is made.
        if (items.isEmpty()) {
            selectedIndex = -1;
            notifyDataSetChanged();
            return;
        }
        int prev = selectedIndex;
        selectedIndex = 0;
        // With a previous selection only the old row and row 0 are rebound; otherwise the whole
        // list is refreshed.
        if (prev >= 0) {
            notifyItemChanged(prev);
            notifyItemChanged(selectedIndex);
        } else {
            notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelected(items.get(0));
        }
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_request_time_option, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        final RequestMovieConfigBean item = items.get(position);
        holder.radioButton.setText(item.getName());
        holder.radioButton.setChecked(position == selectedIndex);
        // State lists are matched in order. The checked state comes first so it wins, and the
        // empty state set matches every remaining case, giving the tertiary color.
        holder.radioButton.setButtonTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        ThemeUtils.getThemeColor(holder.itemView.getContext()),
                        ContextCompat.getColor(holder.itemView.getContext(), R.color.color_text_tertiary)
                }
        ));
        // Listeners are set again on every bind, so they always capture the item currently bound
        // to this holder.
        holder.radioButton.setOnClickListener(v -> onOptionClicked(holder, item, v));
        holder.itemView.setOnClickListener(v -> onItemViewClicked(holder, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** 按 dayLimit 值选中对应项，并通知监听器 */
    public void selectByDays(int days) {
        // Selects the first item whose dayLimit equals days. With no match the selection and
        // listener are left untouched.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDayLimit() == days) {
                int prev = selectedIndex;
                selectedIndex = i;
                notifyItemChanged(prev);
                notifyItemChanged(selectedIndex);
                if (listener != null) {
                    listener.onSelected(items.get(i));
                }
                break;
            }
        }
    }

    /**
     * Custom entries are left out. selectedIndex is not changed here; selectFirst or selectByDays
     * set it afterwards.
     */
    public void setData(List<RequestMovieConfigBean> data) {
        items.clear();
        for (RequestMovieConfigBean bean : data) {
            if (!bean.isCustom()) {
                items.add(bean);
            }
        }
        notifyDataSetChanged();
    }

    private void onOptionClicked(OptionViewHolder holder, RequestMovieConfigBean item, View v) {
        int prev = selectedIndex;
        // The position is read at click time, so it reflects any moves since the row was bound.
        selectedIndex = holder.getAdapterPosition();
        notifyItemChanged(prev);
        notifyItemChanged(selectedIndex);
        listener.onSelected(item);
    }

    public static void onItemViewClicked(OptionViewHolder holder, View v) {
        // Tapping anywhere on the row behaves exactly like tapping its radio button.
        holder.radioButton.performClick();
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public RadioButton radioButton;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.rb_time_option);
        }
    }
}
