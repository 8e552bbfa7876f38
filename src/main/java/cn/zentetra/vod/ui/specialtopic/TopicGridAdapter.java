/*
 * Fills each topic grid cell with the topic's name, intro and cover image in BaseQuickAdapter's
 * convert callback, using the item_topic_grid layout.
 */
package cn.zentetra.vod.ui.specialtopic;

import android.widget.ImageView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.SpecialtTopicBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 专题网格列表适配器
 */
public class TopicGridAdapter extends BaseQuickAdapter<SpecialtTopicBean, BaseViewHolder> {

    public TopicGridAdapter(List<SpecialtTopicBean> data) {
        super(R.layout.item_topic_grid, data);
    }

    @Override
    public void convert(BaseViewHolder helper, SpecialtTopicBean item) {
        // A null entry returns early, before any of the cell's views are set.
        if(item == null){
            return;
        }
        // 设置专题标题
        helper.setText(R.id.tv_topic_title, item.getName());
        
        // 简介：后台未赋值时显示「暂无简介」
        String desc = item.getIntro();
        // An intro that is null or only whitespace shows "暂无简介"; otherwise the intro is shown
        // untrimmed.
        helper.setText(R.id.tv_topic_desc, (desc == null || desc.trim().isEmpty()) ? "暂无简介" : desc);

        // 设置专题图片
        ImageView ivImg = helper.getView(R.id.iv_topic_img);
        // mContext is the context held by BaseQuickAdapter. The topica drawable shows while the
        // cover loads, and DiskCacheStrategy.ALL caches both the source and the decoded image on
        // disk.
        Glide.with(mContext)
                .load(item.getImage())
                .placeholder(R.drawable.topica)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivImg);
    }
}
