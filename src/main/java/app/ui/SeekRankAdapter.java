package app.ui;

import android.content.Context;

import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Top10RankAdapter;

import java.util.List;

/**
 * Ranked vod rows (the search page's hot list and the rank tabs): numbered rows with cover, name,
 * score and tag, drawn like the home Top 10 list. The adapter holds the caller's list itself, so
 * callers fill that list and notify.
 */
public class SeekRankAdapter extends Top10RankAdapter {

    public SeekRankAdapter(Context context, List<VodBean> data) {
        super(data);
    }
}
