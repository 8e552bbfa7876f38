package cn.zentetra.vod.ui.rank;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import androidx.annotation.NonNull;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RankBoardEntryBean;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Rows of a content rank board: rank, cover, title, the board's value with its unit, and the
 * title's tag. The adapter holds the caller's list, so callers fill that list and notify.
 */
public class RankContentAdapter extends BaseQuickAdapter<RankBoardEntryBean, BaseViewHolder> {

    private String displayUnit = "";

    public RankContentAdapter(Context context, List<RankBoardEntryBean> rows) {
        super(R.layout.item_top10_rank_item, rows);
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit == null ? "" : displayUnit;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, RankBoardEntryBean row) {
        RankBoardEntryBean.Subject subject = row.getSubject();
        holder.setText(R.id.tv_rank_num, String.valueOf(row.getRank()));
        holder.setText(R.id.tv_name, subject != null ? subject.getTitle() : "");
        holder.setText(R.id.tv_score, valueText(row, displayUnit));
        TextView tag = holder.getView(R.id.tv_vip_tag);
        String tagText = subject != null ? subject.getTagText() : "";
        tag.setVisibility(tagText.isEmpty() ? View.GONE : View.VISIBLE);
        tag.setText(tagText);
        ImageView cover = holder.getView(R.id.iv_cover);
        Glide.with(cover.getContext()).load(subject != null ? subject.getCoverImg() : null).into(cover);
    }

    /** The server's value text, else the value itself; followed by the board's unit. */
    static String valueText(RankBoardEntryBean row, String unit) {
        String value = row.getValueText();
        if (value.isEmpty()) {
            double v = row.getValue();
            value = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
        }
        return value + unit;
    }
}
