/*
 * Shows topic rows, each with a cover image, a name, a wrapping row of tag chips and a short
 * description, and forwards row clicks to an optional listener. onBindViewHolder rebuilds the chip
 * row from scratch on every bind, and addTag inflates one chip per tag. The adapter keeps the list
 * reference rather than a copy; setTopics swaps it and rebinds every row.
 */
package cn.zentetra.vod.ui.specialtopic;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeUtils;
import app.session.ImageLoader;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.SpecialtTopicBean;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

/**
 * 专题适配器，用于显示专题列表
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
    
    public List<SpecialtTopicBean> topics;
    public Context context;
    public OnTopicClickListener listener;
    
    /**
     * Keeps the given list as it is. A null list is allowed and shows no rows until setTopics
     * supplies one.
     */
    public TopicAdapter(Context context, List<SpecialtTopicBean> topics) {
        this.context = context;
        this.topics = topics;
    }
    
    public interface OnTopicClickListener {
        void onTopicClick(int position, SpecialtTopicBean topic);
    }
    
    public void setOnTopicClickListener(OnTopicClickListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_topic_card, parent, false);
        return new TopicViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
        SpecialtTopicBean topic = topics.get(position);
        ImageLoader.load(context, holder.image, topic.getImage(), R.drawable.topica);
        
        // 设置专题名称
        holder.name.setText(topic.getName());
        
        // 先清空该位置的标签内容
        holder.tags.removeAllViews();

        // 添加类型标签
        if (!TextUtils.isEmpty(topic.getType())) {
            // The chip row was emptied just above because recycled holders keep their old chips.
            // The type chip, when present, comes first.
            addTag(holder.tags, topic.getType());
        }
        
        if (!TextUtils.isEmpty(topic.getTags())) {
            // Tags are comma-separated: "科幻, 动作,,悬疑" gives three chips, because blank entries are
            // skipped and surrounding spaces are trimmed.
            String[] attrs = topic.getTags().split(",");
            for (String attr : attrs) {
                if (!TextUtils.isEmpty(attr)) {
                    addTag(holder.tags, attr.trim());
                }
            }
        }
        
        // 确保视频数量大于0
        int actualVideoCount = 0;
        // 优先使用videoIds的数量，然后是videoCount字段
        if (!TextUtils.isEmpty(topic.getVideoIds())) {
            // The count is the number of comma-separated IDs, so "12,34,56" gives 3. split drops
            // trailing empty strings, so "12,34," gives 2.
            String[] videoIds = topic.getVideoIds().split(",");
            actualVideoCount = videoIds.length;
        }
        
        // 如果videoIds为空，尝试使用videoCount字段
        if (actualVideoCount <= 0) {
            // Reached when the ID string is empty or yields no entries, as "," does. videoCount is
            // used then, with a floor of 1, so the chip reads at least "共1部".
            actualVideoCount = topic.getVideoCount();
            if (actualVideoCount <= 0) {
                actualVideoCount = 1; // 默认至少显示1部
            }
        }
        
        addTag(holder.tags, "共" + actualVideoCount + "部");

        // 设置专题描述
        String description = "";
        if (topic.getIntro() != null && !topic.getIntro().isEmpty()) {
            description = topic.getIntro();
        } else {
            // Without an intro, the content is used with literal <p> and </p> removed; any other
            // markup stays in the text.
            description = topic.getContent().replace("<p>", "").replace("</p>", "");
        }
        // 如果描述过长，截取前50个字符
        if (description.length() > 50) {
            // Keeps the first 50 characters and appends "...", so a 60-character text shows as 53
            // characters; exactly 50 is kept whole.
            description = description.substring(0, 50) + "...";
        }
        holder.description.setText(description);
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTopicClick(position, topic);
            }
        });
    }
    
    public final void addTag(FlexboxLayout container, String tagText) {
        TextView tagView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_topic_tag, container, false);
        tagView.setText(tagText);
        tagView.setTextColor(ThemeUtils.getTextColor(context));
        container.addView(tagView);
    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }
    
    public void setTopics(List<SpecialtTopicBean> topics) {
        // A null list is ignored and the current rows stay. Otherwise the new reference replaces
        // the old one and every row is rebound.
        if (topics == null) return;
        this.topics = topics;
        notifyDataSetChanged();
    }
    
    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public FlexboxLayout tags;
        
        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_topic_image);
            name = itemView.findViewById(R.id.tv_topic_name);
            description = itemView.findViewById(R.id.tv_topic_description);
            tags = itemView.findViewById(R.id.fl_topic_tags);
        }
    }
}
