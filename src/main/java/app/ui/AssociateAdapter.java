package app.ui;

import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/** Search suggestions shown while typing: one row per matching title, showing its name. */
public class AssociateAdapter extends BaseQuickAdapter<VodBean, BaseViewHolder> {

    public AssociateAdapter() {
        super(R.layout.item_seek_history, new ArrayList<>());
    }

    public void setVodList(List<VodBean> vods) {
        setNewData(vods == null ? new ArrayList<>() : new ArrayList<>(vods));
    }

    /** Null for a position outside the list. */
    public VodBean getVod(int position) {
        return position >= 0 && position < getData().size() ? getData().get(position) : null;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, VodBean item) {
        ((TextView) helper.itemView).setText(item.getVodName());
    }
}
