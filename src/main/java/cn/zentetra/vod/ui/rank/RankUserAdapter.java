/*
 * Binds each user rank board entry into the same row layout the content board uses. Values are
 * formatted by RankContentAdapter.valueText, so both boards show numbers alike: with no server
 * text, a value of 1200.0 shows as "1200" followed by the unit, and 3.5 shows as "3.5".
 */
package cn.zentetra.vod.ui.rank;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RankBoardEntryBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Rows of a user rank board: rank, round avatar, nickname and the board's value with its unit.
 * The adapter holds the caller's list, so callers fill that list and notify.
 */
public class RankUserAdapter extends BaseQuickAdapter<RankBoardEntryBean, BaseViewHolder> {

    private String displayUnit = "";

    public RankUserAdapter(Context context, List<RankBoardEntryBean> rows) {
        super(R.layout.item_top10_rank_item, rows);
    }

    /**
     * A null unit is stored as "", so valueText never appends the text "null".
     */
    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit == null ? "" : displayUnit;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, RankBoardEntryBean row) {
        RankBoardEntryBean.Subject subject = row.getSubject();
        holder.setText(R.id.tv_rank_num, String.valueOf(row.getRank()));
        holder.setText(R.id.tv_name, subject != null ? subject.getNickname() : "");
        holder.setText(R.id.tv_score, RankContentAdapter.valueText(row, displayUnit));
        // User rows carry no tag, so the shared layout's tag view is hidden on every bind,
        // whatever the layout's default.
        holder.getView(R.id.tv_vip_tag).setVisibility(View.GONE);
        ImageView avatar = holder.getView(R.id.iv_cover);
        Glide.with(avatar.getContext())
                .load(subject != null ? subject.getAvatarUrl() : null)
                .apply(RequestOptions.circleCropTransform())
                .into(avatar);
    }
}
