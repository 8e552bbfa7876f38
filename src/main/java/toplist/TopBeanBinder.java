/*
 * For each TopBean, the binder cuts the movie list down to maxCount and gives a fresh
 * MovieCardAdapter a copy of it. It then sets the GridView's height so every row shows at once,
 * and sends grid, more and refresh clicks to the single ActionListener held by the binder. That
 * listener is read at click time, so setting or replacing it after binding still takes effect, and
 * while it is null, clicks do nothing.
 */
package toplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TopBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.MovieCardAdapter;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the home page's TOP card (a TopBean): its title, a "more" and a refresh button, and its
 * movies as a three-column grid of MovieCardAdapter cards.
 */
public class TopBeanBinder extends ItemViewBinder<TopBean, TopBeanBinder.TopViewHolder> {

    /**
     * This value is used only to count rows in fitGridHeight. The grid's own column count comes
     * from its layout, so the two must agree for the height to fit the rows.
     */
    private static final int COLUMNS = 3;

    public interface ActionListener {
        void onItemClick(View view, Object item);
        void onMoreClick(View view);
        void onRefreshClick(View view);
    }

    /**
     * How many movies the card shows; 0 shows the whole list.
     */
    public final int maxCount;
    public ActionListener actionListener;

    /**
     * Because the check below is maxCount > 0, any negative value also shows the whole list, just
     * as 0 does.
     */
    public TopBeanBinder(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * It returns the binder so the call can be chained straight after the constructor.
     */
    public TopBeanBinder setActionListener(ActionListener listener) {
        this.actionListener = listener;
        return this;
    }

    @NonNull
    @Override
    public TopViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new TopViewHolder(inflater.inflate(R.layout.item_top_bean, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TopViewHolder holder, @NonNull TopBean item) {
        holder.titleView.setText(item.getTitle());
        // A null movie list is treated as empty, so the card still shows its title above a grid of
        // height 0.
        List<VodBean> source = item.getVodList() == null ? new ArrayList<>() : item.getVodList();
        // For example, with maxCount 6, ten movies are cut to the first six, while four movies are
        // all kept.
        List<VodBean> shown = new ArrayList<>(maxCount > 0 && source.size() > maxCount
                ? source.subList(0, maxCount) : source);
        // The adapter gets its own copy: MovieCardAdapter clears and refills the list it holds.
        MovieCardAdapter adapter = new MovieCardAdapter(holder.itemView.getContext(), shown);
        // A new adapter is created on every bind, so a recycled holder never keeps the previous
        // card's movies.
        holder.gridView.setAdapter(adapter);
        fitGridHeight(holder.gridView, adapter);
        holder.gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (actionListener != null) {
                actionListener.onItemClick(view, adapter.getItem(position));
            }
        });
        holder.moreView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onMoreClick(v);
            }
        });
        holder.refreshView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onRefreshClick(v);
            }
        });
    }

    /** A GridView inside a RecyclerView does not scroll, so it is made as tall as all its rows. */
    private static void fitGridHeight(GridView gridView, MovieCardAdapter adapter) {
        int count = adapter.getCount();
        int height = 0;
        if (count > 0) {
            // Only the first cell is built and measured without size limits, and its height is
            // used for every row.
            View cell = adapter.getView(0, null, gridView);
            cell.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // This is a ceiling division: 7 movies give (7 + 2) / 3 = 3 rows, so the height is
            // three cell heights.
            int rows = (count + COLUMNS - 1) / COLUMNS;
            height = rows * cell.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // With no movies, the height stays 0 and the grid collapses.
        params.height = height;
        gridView.setLayoutParams(params);
    }

    public static class TopViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView moreView;
        public final TextView refreshView;
        public final GridView gridView;

        public TopViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_top_title);
            moreView = itemView.findViewById(R.id.tv_top_more);
            refreshView = itemView.findViewById(R.id.tv_top_refresh);
            gridView = itemView.findViewById(R.id.gv_top_list);
        }
    }
}
