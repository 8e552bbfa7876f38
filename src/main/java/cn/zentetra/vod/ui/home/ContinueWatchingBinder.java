/*
 * Binds a continue-watching row in a multi-type list. It inflates a layout that holds a horizontal
 * RecyclerView and a view-all link, then fills the inner list from the bean's watch history. Taps
 * go either to an injected ItemActionListener or to the play screen. A touch listener on the inner
 * list judges each gesture: a horizontal drag keeps every ancestor from intercepting, while a
 * vertical drag hands the gesture back to the parent. The view-all link opens the watch-record
 * screen.
 */
package cn.zentetra.vod.ui.home;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.ContinueWatchingBean;
import cn.zentetra.vod.bean.PlayScoreBean;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.score.PlayScoreActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import me.drakeet.multitype.ItemViewBinder;

/**
 * ContinueWatchingBinder - 继续观看模块适配器
 */
public class ContinueWatchingBinder extends ItemViewBinder<ContinueWatchingBean, ContinueWatchingBinder.ContinueWatchingViewHolder> {
    
    /**
     * Optional. When it is null, taps fall back to the built-in play behaviour in onItemClick. It
     * is set through setItemListener, which returns this for chaining.
     */
    private ItemActionListener itemListener;
    
    /**
     * 默认点击行为：直接跳转到播放页面
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A set listener gets the raw adapter item with no cast, so it receives whatever type the
        // inner adapter holds.
        if (itemListener != null) {
            itemListener.onItemAction(view, adapter.getItem(position));
        } else {
            // The fallback path treats the inner adapter's items as PlayScoreBean. The item is
            // stored in the shared static App.playScore before the play screen is started with its
            // vod id.
            PlayScoreBean item = (PlayScoreBean) adapter.getItem(position);
            if (item != null) {
                App.playScore = item;
                PlayActivity.start(item.getVodId());
            }
        }
    }
    
    /**
     * 打开观看记录
     */
    public static void openScoreActivity(View view) {
        // Starts PlayScoreActivity from the given view's context. Because the method is static, it
        // needs no binder instance.
        Intent intent = new Intent(view.getContext(), PlayScoreActivity.class);
        view.getContext().startActivity(intent);
    }

    @NonNull
    @Override
    protected ContinueWatchingViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The parent is passed only for layout params; attachToRoot is false because the outer
        // RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_continue_watching, parent, false);
        return new ContinueWatchingViewHolder(view);
    }

    /**
     * Runs on every bind, so the layout manager, touch listener, adapter and click handlers are
     * all created anew for each bound item.
     */
    @Override
    protected void onBindViewHolder(@NonNull ContinueWatchingViewHolder holder, @NonNull ContinueWatchingBean item) {
        // 设置横向滚动
        LinearLayoutManager layoutManager = new LinearLayoutManager(holder.itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.getRecyclerView().setLayoutManager(layoutManager);
        holder.getRecyclerView().setHasFixedSize(true);
        // Keeps up to ten off-screen cards attached to the inner list without rebinding them.
        holder.getRecyclerView().setItemViewCacheSize(10);
        // 禁用嵌套滚动，让父容器接管手势处理
        holder.getRecyclerView().setNestedScrollingEnabled(false);
        
        // 处理水平滑动与外层滚动的手势冲突
        holder.getRecyclerView().addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // 手势滑动阈值（垂直滑动容差、水平滑动容差）
            private final float verticalSlop = 8f;
            // Distances are in pixels from the down point. A horizontal claim needs 12 px of
            // travel, while a vertical one needs only 8 px.
            private final float horizontalSlop = 12f;
            private float lastX = 0f;
            private float lastY = 0f;
            // Latched once a drag is judged horizontal, so later moves skip the test until the
            // gesture ends.
            private boolean horizontalDragging = false;

            // Returns false for every event, so the RecyclerView keeps scrolling by its own rules.
            // This listener only steers whether ancestors may intercept.
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下时记录坐标并重置状态
                        lastX = e.getX();
                        lastY = e.getY();
                        horizontalDragging = false;
                        // 禁止父容器拦截
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (!horizontalDragging) {
                            // lastX and lastY are set only on ACTION_DOWN, so distances run from
                            // the down point, not from the previous move. Example: dx 15 and dy 5
                            // gives horizontal; dx 5 and dy 10 gives vertical; dx 10 and dy 3
                            // passes neither threshold, so the parent stays blocked from the down
                            // event.
                            float dx = Math.abs(e.getX() - lastX);
                            float dy = Math.abs(e.getY() - lastY);
                            
                            // 水平滑动超过阈值且明显大于垂直滑动，判定为水平滑动
                            if (dx > horizontalSlop && dx > dy) {
                                horizontalDragging = true;
                                // 水平滑动：保持父容器禁止拦截，让RecyclerView处理
                                rv.getParent().requestDisallowInterceptTouchEvent(true);

                                // 逐级通知所有父容器禁止拦截（适配多层嵌套）
                                ViewParent viewParent = rv.getParent();
                                // Walks every ancestor up to the root, not just the direct parent,
                                // so outer scrolling containers at any depth stay out of the
                                // gesture.
                                while (viewParent != null) {
                                    viewParent.requestDisallowInterceptTouchEvent(true);
                                    viewParent = viewParent.getParent();
                                }
                            }
                            // 垂直滑动超过阈值且明显大于水平滑动，判定为垂直滑动
                            else if (dy > verticalSlop && dy > dx) {
                                // 垂直滑动：允许父容器拦截，处理外部垂直滚动
                                rv.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                        
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 手势结束，重置状态，延迟恢复父容器拦截权限
                        horizontalDragging = false;
                        // Clears the latch at once. Interception by the direct parent is
                        // re-allowed 100 ms later, through a message posted on the inner list.
                        rv.postDelayed(() -> {
                            // 恢复默认状态：允许父容器处理外层滚动
                            rv.getParent().requestDisallowInterceptTouchEvent(false);
                        }, 100);
                        break;
                }
                // 不拦截事件（避免阻碍RecyclerView内部滑动）
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // 留空，手势已在onInterceptTouchEvent中判断
            }

            // Called when a child of the inner list asks for no interception. A true request is
            // pushed to every ancestor; a false request does nothing here.
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // 响应拦截权限变化，确保拦截状态同步
                if (disallowIntercept) {
                    ViewParent parent = holder.getRecyclerView().getParent();
                    while (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                        parent = parent.getParent();
                    }
                }
            }
        });
        
        // 设置继续观看适配器
        ContinueWatchingAdapter adapter = new ContinueWatchingAdapter(item.getWatchHistoryList());
        // Clicks go through onItemClick, so the choice between listener and play screen is made at
        // tap time from the current itemListener.
        adapter.setOnItemClickListener(this::onItemClick);
        holder.getRecyclerView().setAdapter(adapter);
        
        // 查看全部点击（跳转到观看记录）
        holder.getViewAllView().setOnClickListener(v -> {
            openScoreActivity(v);
        });
    }
    
    /**
     * 继续观看模块的ViewHolder
     */
    public static class ContinueWatchingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once by id in the constructor and reused across binds.
         */
        private final RecyclerView recyclerView;
        private final LinearLayout viewAllView;
        
        public ContinueWatchingViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.rv_continue_watching);
            viewAllView = itemView.findViewById(R.id.ll_view_all);
        }
        
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
        
        public LinearLayout getViewAllView() {
            return viewAllView;
        }
    }
    
    /**
     * Receives the tapped view and the inner adapter's item, untyped.
     */
    public interface ItemActionListener {
        void onItemAction(View view, Object object);
    }
    
    public ContinueWatchingBinder setItemListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
        return this;
    }
}
