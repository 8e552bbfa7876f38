/*
 * Feeds a vertical list whose position 0 is a filter header and whose later positions are video
 * cards bound from a list of VodBean. setGroups inflates the header layout into the shared
 * container. It gives each non-null selector its own row, adapter, binder and centering layout
 * manager, hides rows whose selector is null, and always uses the sixth selector. A title click
 * selects that title in its selector, scrolls the row toward it, rebinds the row and calls the
 * selection listener. setupRecyclerView gives every row the same touch handling, which posts
 * scroll lock events over EventBus and shares one touching flag across all rows.
 */
package cn.zentetra.vod.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.card.CenterLayoutManager;
import cn.zentetra.vod.ui.home.Vod;
import cn.zentetra.vod.ui.play.PlayActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePalApplication;

import listener.OnItemClickListener;
import listener.ItemClickListener;
import app.session.TagStyler;

/**
 * Serves both as the list adapter and as the click handler for every card: onBindViewHolder
 * registers this instance on each card, and onClick reads the item stored under R.id.itemData.
 */
public class MainRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View type of position 0, the filter header.
     */
    public static final int TYPE_HEADER = 0;
    /**
     * TYPE_CONTENT and TYPE_CARD share the value 1, so every position after the header has a type
     * equal to both; onCreateViewHolder only tests for TYPE_HEADER.
     */
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_CARD = 1;
    /**
     * Holds the layout inflated by the latest setGroups call; each call replaces it with a newly
     * inflated layout, so earlier row views and their listeners stop being shown.
     */
    public View headerView;
    /**
     * Builds the header's outer FrameLayout, full width with wrapped height and the filter surface
     * color. The constructor calls it once; setGroups later swaps the children inside it, so the
     * header holder keeps pointing at the same view.
     */
    public final void initContainer() {
        container = new FrameLayout(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setBackgroundColor(activity.getResources().getColor(R.color.color_library_filter_surface));
    }


    /**
     * 选择状态变化监听器 - 当分类选择发生变化时通知
     */
    public interface SelectionListener {
        /**
         * Called after each title click, once the selector and that row's adapter have been
         * updated.
         */
        void onSelectionChanged();
    }

    /**
     * 触摸状态监听器 - 当RecyclerView的触摸/滚动状态变化时通知
     */
    public interface TouchStateListener {
        void onTouchStateChanged(boolean isTouching);
    }

    /**
     * Host activity, used for the container, resource colors and display metrics.
     */
    public Activity activity;
    public FrameLayout container;
    public SelectionListener selectionListener;
    public TouchStateListener touchStateListener;
    /**
     * One flag shared by all six filter rows. It is set when a lock event with true is posted and
     * cleared when the false event is posted, so touching a second row during the same lock posts
     * no extra lock event.
     */
    public boolean touching = false;
    /**
     * Set from outside through setScrolling; onBindViewHolder reads it to pick a lighter Glide
     * request.
     */
    public boolean scrolling = false;

    /**
     * The container exists from construction on, so the header holder can be created before any
     * setGroups call; until then the header has no content.
     */
    public MainRecyclerViewAdapter(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        initContainer();

    }

    /**
     * Forwards a title change to the registered listener and does nothing when none is set.
     */
    public final void dispatchSelection() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    /**
     * Forwards the given state to the touch listener if one is set.
     */
    public final void dispatchTouchState(boolean isTouching) {
        if (touchStateListener != null) {
            touchStateListener.onTouchStateChanged(isTouching);
        }
    }

    /**
     * Card data, stored as given by setDataList; index k is shown at adapter position k + 1.
     */
    public List<VodBean> dataList;
    @Override
    public int getItemCount() {
        // 头部1项 + 数据列表大小
        return dataList == null ? 1 : dataList.size() + 1;
    }



    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; the GridLayoutManager below treats the same position as
        // full width.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_CONTENT;
    }

    public ItemClickListener itemClickListener;
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setDataList(List<VodBean> dataList) {
        // Refreshes every position, including the header, after the list reference is replaced.
        this.dataList = dataList;
        notifyDataSetChanged();
    }
/**
 * The outer list passed to the constructor.
 */
public RecyclerView recyclerView;
    /**
     * 设置筛选组到UI
     * @param group1 第1个筛选组（可选）
     * @param group2 第2个筛选组（可选）
     * @param group3 第3个筛选组（可选）
     * @param group4 第4个筛选组（可选）
     * @param group5 第5个筛选组（可选）
     * @param group6 第6个筛选组
     */
    public void setGroups(@Nullable TitleSelector group1, @Nullable TitleSelector group2, @Nullable TitleSelector group3, @Nullable TitleSelector group4, @Nullable TitleSelector group5, TitleSelector group6) {
        // group6 has no null check and is dereferenced below, so it must be non-null; groups 1 to
        // 5 may each be null, and a null group hides its row.
        this.group1 = group1;
        this.group2 = group2;
        this.group3 = group3;
        this.group4 = group4;
        this.group5 = group5;
        this.group6 = group6;

        // Without a container there is nowhere to put the header, so only the group fields are
        // updated.
        if (container == null) {
            return;
        }
        // Drops the previous header, so repeated calls leave exactly one header layout inside the
        // container.
        container.removeAllViews();
        headerView = LayoutInflater.from(LitePalApplication.getContext()).inflate(R.layout.layout_five_rv, null);
        headerView.setBackgroundColor(activity.getResources().getColor(R.color.color_library_filter_surface));

        rv1 = headerView.findViewById(R.id.rv_1);
        rv2 = headerView.findViewById(R.id.rv_2);
        rv3 = headerView.findViewById(R.id.rv_3);
        rv4 = headerView.findViewById(R.id.rv_4);
        rv5 = headerView.findViewById(R.id.rv_5);
        rv6 = headerView.findViewById(R.id.rv_6);


        // Converting 0 dip always gives 0 pixels, so each visible row's left padding becomes 0
        // while its top, right and bottom padding keep the layout values.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, activity.getResources().getDisplayMetrics());

        // 初始化带滚动功能的LayoutManager
        scrollableLayoutManager1 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        scrollableLayoutManager2 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        scrollableLayoutManager3 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        scrollableLayoutManager4 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        scrollableLayoutManager5 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        scrollableLayoutManager6 = new CenterLayoutManager(LitePalApplication.getContext(),LinearLayoutManager.HORIZONTAL,false);
        // With clipping to padding off, children scroll into the padding area instead of being cut
        // at its edge.
        rv1.setClipToPadding(false);
        rv2.setClipToPadding(false);
        rv3.setClipToPadding(false);
        rv4.setClipToPadding(false);
        rv5.setClipToPadding(false);
        rv6.setClipToPadding(false);
        // A null selector hides its row and sets its adapter and binder to null, which
        // scrollToSelected checks before scrolling that row.
        if (group1 == null) {
            rv1.setVisibility(android.view.View.GONE);
            row1Adapter = null;
            row1Listener = null;
        } else {
        rv1.setVisibility(android.view.View.VISIBLE);
        rv1.setPadding(padding, rv1.getPaddingTop(), rv1.getPaddingRight(), rv1.getPaddingBottom());
        rv1.setLayoutManager(scrollableLayoutManager1);
        // setupRecyclerView turns nested scrolling on, but the later
        // setNestedScrollingEnabled(false) runs after it, so the row ends with nested scrolling
        // off.
        setupRecyclerView(rv1);
        row1Adapter = new MultiTypeAdapter();
        row1Listener = new TitleViewBinder();
        // The binder holds the row's selector and click listener; the adapter maps each TitleItem
        // of the selector's titles to this binder.
        row1Listener.setTitleSelector(group1);
        row1Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                // i is the adapter position of the clicked title, so it indexes the same list the
                // adapter was given. The selection changes first, then the row is rebound and the
                // listener is called, so the listener sees the new choice in the selector.
                group1.select(group1.getTitles().get(i));
                // 点击后平滑滚动到选中位置
                scrollableLayoutManager1.smoothScrollToPosition(rv1, new RecyclerView.State(), i);
                row1Adapter.notifyDataSetChanged();
                dispatchSelection();
            }

        });
        row1Adapter.register(TitleItem.class, row1Listener);
        row1Adapter.setItems(group1.getTitles());

        rv1.setNestedScrollingEnabled(false);
        rv1.setAdapter(row1Adapter);
        }
        if (group2 == null) {
            rv2.setVisibility(android.view.View.GONE);
            row2Adapter = null;
            row2Listener = null;
        } else {
            rv2.setVisibility(android.view.View.VISIBLE);
            rv2.setPadding(padding, rv2.getPaddingTop(), rv2.getPaddingRight(), rv2.getPaddingBottom());
            rv2.setLayoutManager(scrollableLayoutManager2);
        setupRecyclerView(rv2);
        row2Adapter = new MultiTypeAdapter();
        row2Listener = new TitleViewBinder();
        row2Listener.setTitleSelector(group2);
        row2Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                group2.select(group2.getTitles().get(i));
                
                // 点击后平滑滚动到选中位置
                scrollableLayoutManager2.smoothScrollToPosition(rv2, new RecyclerView.State(), group2.getCurrentPos());
                row2Adapter.notifyDataSetChanged();
                dispatchSelection();
            }
        });
        row2Adapter.register(TitleItem.class, row2Listener);
        row2Adapter.setItems(group2.getTitles());
        rv2.setNestedScrollingEnabled(false);
        rv2.setAdapter(row2Adapter);
        }
        if (group3 == null) {
            rv3.setVisibility(android.view.View.GONE);
            row3Adapter = null;
            row3Listener = null;
        } else {
            rv3.setVisibility(android.view.View.VISIBLE);
            rv3.setPadding(padding, rv3.getPaddingTop(), rv3.getPaddingRight(), rv3.getPaddingBottom());
            rv3.setLayoutManager(scrollableLayoutManager3);
        setupRecyclerView(rv3);
        row3Adapter = new MultiTypeAdapter();
        row3Listener = new TitleViewBinder();
        row3Listener.setTitleSelector(group3);
        row3Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                group3.select(group3.getTitles().get(i));
                
                // 点击后平滑滚动到选中位置
                scrollableLayoutManager3.smoothScrollToPosition(rv3, new RecyclerView.State(), i);
                row3Adapter.notifyDataSetChanged();
                dispatchSelection();
            }
        });
        row3Adapter.register(TitleItem.class, row3Listener);
        row3Adapter.setItems(group3.getTitles());

        rv3.setNestedScrollingEnabled(false);
        rv3.setAdapter(row3Adapter);
        }
        if (group4 == null) {
            rv4.setVisibility(android.view.View.GONE);
            row4Adapter = null;
            row4Listener = null;
        } else {
            rv4.setVisibility(android.view.View.VISIBLE);
            rv4.setPadding(padding, rv4.getPaddingTop(), rv4.getPaddingRight(), rv4.getPaddingBottom());
            rv4.setLayoutManager(scrollableLayoutManager4);
        setupRecyclerView(rv4);
        row4Adapter = new MultiTypeAdapter();
        row4Listener = new TitleViewBinder();
        row4Listener.setTitleSelector(group4);
        row4Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                group4.select(group4.getTitles().get(i));

                // 点击后平滑滚动到选中位置
                scrollableLayoutManager4.smoothScrollToPosition(rv4, new RecyclerView.State(), i);
                row4Adapter.notifyDataSetChanged();
                dispatchSelection();
            }
        });
        row4Adapter.register(TitleItem.class, row4Listener);
        row4Adapter.setItems(group4.getTitles());

        rv4.setNestedScrollingEnabled(false);
        rv4.setAdapter(row4Adapter);
        }
        if (group5 == null) {
            rv5.setVisibility(android.view.View.GONE);
            row5Adapter = null;
            row5Listener = null;
        } else {
            rv5.setVisibility(android.view.View.VISIBLE);
            rv5.setPadding(padding, rv5.getPaddingTop(), rv5.getPaddingRight(), rv5.getPaddingBottom());
            rv5.setLayoutManager(scrollableLayoutManager5);
        setupRecyclerView(rv5);
        row5Adapter = new MultiTypeAdapter();
        row5Listener = new TitleViewBinder();
        row5Listener.setTitleSelector(group5);
        row5Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                group5.select(group5.getTitles().get(i));

                // 点击后平滑滚动到选中位置
                scrollableLayoutManager5.smoothScrollToPosition(rv5, new RecyclerView.State(), i);
                row5Adapter.notifyDataSetChanged();
                dispatchSelection();
            }
        });
        row5Adapter.register(TitleItem.class, row5Listener);
        row5Adapter.setItems(group5.getTitles());

        rv5.setNestedScrollingEnabled(false);
        rv5.setAdapter(row5Adapter);
        }
        // The sixth row is always built and its visibility is not changed here, so it keeps the
        // visibility set in the layout.
        rv6.setPadding(padding, rv6.getPaddingTop(), rv6.getPaddingRight(), rv6.getPaddingBottom());
        rv6.setLayoutManager(scrollableLayoutManager6);
        setupRecyclerView(rv6);
        row6Adapter = new MultiTypeAdapter();
        row6Listener = new TitleViewBinder();
        row6Listener.setTitleSelector(group6);
        row6Listener.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object o, int i) {
                group6.select(group6.getTitles().get(i));

                // 点击后平滑滚动到选中位置
                scrollableLayoutManager6.smoothScrollToPosition(rv6, new RecyclerView.State(), i);
                row6Adapter.notifyDataSetChanged();
                dispatchSelection();
            }
        });
        row6Adapter.register(TitleItem.class, row6Listener);
        row6Adapter.setItems(group6.getTitles());

        rv6.setNestedScrollingEnabled(false);
        rv6.setAdapter(row6Adapter);
        // 初始化后滚动到正确位置
        if (group1 != null) {
            scrollableLayoutManager1.smoothScrollToPosition(rv1, new RecyclerView.State(), group1.getCurrentPos());
            row1Adapter.notifyDataSetChanged();
        }
        if (group2 != null) {
            scrollableLayoutManager2.smoothScrollToPosition(rv2, new RecyclerView.State(), group2.getCurrentPos());
            row2Adapter.notifyDataSetChanged();
        }
        if (group3 != null) {
            scrollableLayoutManager3.smoothScrollToPosition(rv3, new RecyclerView.State(), group3.getCurrentPos());
            row3Adapter.notifyDataSetChanged();
        }
        if (group4 != null) {
            scrollableLayoutManager4.smoothScrollToPosition(rv4, new RecyclerView.State(), group4.getCurrentPos());
            row4Adapter.notifyDataSetChanged();
        }
        if (group5 != null) {
            scrollableLayoutManager5.smoothScrollToPosition(rv5, new RecyclerView.State(), group5.getCurrentPos());
            row5Adapter.notifyDataSetChanged();
        }
        scrollableLayoutManager6.smoothScrollToPosition(rv6, new RecyclerView.State(), group6.getCurrentPos());
        row6Adapter.notifyDataSetChanged();
        // Added last, so the container shows the header only after all rows are set up.
        container.addView(headerView);

    }



    /**
     * Selectors from the last setGroups call; number k pairs with rvk, rowkAdapter, rowkListener
     * and scrollableLayoutManagerk.
     */
    public TitleSelector group1;
    public TitleSelector group2;
    public TitleSelector group3;
    public TitleSelector group4;
    public TitleSelector group5;
    public TitleSelector group6;

    /**
     * Binders per row, null for any of rows 1 to 5 whose selector was null.
     */
    public TitleViewBinder row1Listener;
    public TitleViewBinder row2Listener;
    public TitleViewBinder row3Listener;
    public TitleViewBinder row4Listener;
    public TitleViewBinder row5Listener;
    public TitleViewBinder row6Listener;

    /**
     * Row views found in the latest inflated header; they are replaced on each setGroups call.
     */
    public RecyclerView rv1;
    public RecyclerView rv2;
    public RecyclerView rv3;
    public RecyclerView rv4;
    public RecyclerView rv5;
    public RecyclerView rv6;
    /**
     * Adapters per row; scrollToSelected uses a null adapter to skip that row.
     */
    public MultiTypeAdapter row1Adapter;
    public MultiTypeAdapter row2Adapter;
    public MultiTypeAdapter row3Adapter;
    public MultiTypeAdapter row4Adapter;
    public MultiTypeAdapter row5Adapter;
    public MultiTypeAdapter row6Adapter;
    /**
     * Layout managers per row, used for the scroll toward the selected title after a click or a
     * refresh.
     */
    public CenterLayoutManager scrollableLayoutManager1;
    public CenterLayoutManager scrollableLayoutManager2;
    public CenterLayoutManager scrollableLayoutManager3;
    public CenterLayoutManager scrollableLayoutManager4;
    public CenterLayoutManager scrollableLayoutManager5;
    public CenterLayoutManager scrollableLayoutManager6;

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setTouchStateListener(TouchStateListener listener) {
        this.touchStateListener = listener;
    }
    /**
     * Only stores the flag, so it affects cards bound after this call, not ones already on screen.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * 配置RecyclerView的滚动冲突处理
     * 只处理水平滚动冲突，不干扰垂直滚动事件传递给父容器
     */
    public final void setupRecyclerView(final RecyclerView recyclerView) {
        // One-element arrays let the anonymous listener save the start point on ACTION_DOWN and
        // read it back on ACTION_MOVE.
        final float[] startX = {0};            // 记录起始X坐标
        final float[] startY = {0};            // 记录起始Y坐标


        // 方法1: 设置嵌套滚动
        recyclerView.setNestedScrollingEnabled(true);
        
        // 方法2: 使用addOnItemTouchListener处理水平滚动冲突
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // The action is compared without masking, so only the plain action codes in the
                // cases below match.
                final int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录起始位置
                        startX[0] = e.getX();
                        startY[0] = e.getY();
                        // 告诉父View先别拦截（先处理本View的事件）
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        // The lock is posted only when the shared flag is clear, so one gesture
                        // posts at most one lock.
                        if (!touching) {
                            // 第一次触摸时锁定
                            EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(true));
                            touching = true;
                        }
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        // Distances from the down point, in pixels. Moving 12 right and 5 down
                        // gives 12 > 5 and 12 > 8, so the parent is again told not to intercept;
                        // moving 6 right and 2 down stays under the threshold of 8.
                        float sizeX = Math.abs(e.getX() - startX[0]);
                        float sizeY = Math.abs(e.getY() - startY[0]);
                        // 如果横向滑动比纵向明显，且超过一定阈值，则认为是横向滚动，禁止父view拦截
                        if(sizeX > sizeY && sizeX > 8) {
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                    // CANCEL has no break, so it runs the same delayed release as UP.
                    case MotionEvent.ACTION_CANCEL:

                    case MotionEvent.ACTION_UP:
                        // 延迟释放锁定状态，给惯性足够时间
                        rv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (touching) {
                                    EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(false));
                                    touching = false;
                                }
                            }
                        }, 300); // 延迟释放，给惯性一定时间去结束
                        break;
                }
                // 返回false，保证事件再由子View正常处理
                return false;
            }

            // Any disallow request while unlocked posts a lock; a request that allows intercepting
            // does not unlock, which leaves release to the delayed runnables.
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // 当子View请求不拦截（如正在滚动中）时，确保父View也锁定
                if (disallowIntercept && !touching) {
                    // 子View开始滚动时锁定
                    EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(true));
                    touching = true;
                }
                // 当子View允许拦截时，不立即解锁
            }

            // onInterceptTouchEvent always returns false, so RecyclerView does not route gestures
            // here.
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }
        });

        // 方法3: 添加OnScrollListener来监听滚动状态和惯性滚动
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // setOnScrollListener replaces any earlier scroll listener on this row, so each row
            // keeps only this one.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging also catches a drag that the touch path above did not lock, using the
                // same shared flag.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // 开始拖动滚动时，请求父View不要拦截
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    if (!touching) {
                        // 第一次触摸时锁定
                        EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(true));
                        touching = true;
                    }
                }
                // Idle follows the end of a fling as well as a drag; the 300 ms delay and the flag
                // check work as in the touch release above.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 延迟释放锁定状态，确保惯性滚动完全停止
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (touching) {
                                EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(false));
                                touching = false;
                            }
                        }
                    }, 300); // 延迟释放，给惯性一定时间去结束
                }
            }
        });
    }
    
    /**
     * 滚动到当前选中的筛选项位置
     */
    public void scrollToSelected() {
        // Does the same scrolling as the end of setGroups. Rows 1 to 5 are skipped when their
        // selector or adapter is null, but row 6 is used without a check, so this must run only
        // after setGroups has been called with a non-null sixth selector.
        if (group1 != null && row1Adapter != null) {
            scrollableLayoutManager1.smoothScrollToPosition(rv1, new RecyclerView.State(), group1.getCurrentPos());
            row1Adapter.notifyDataSetChanged();
        }
        if (group2 != null && row2Adapter != null) {
            scrollableLayoutManager2.smoothScrollToPosition(rv2, new RecyclerView.State(), group2.getCurrentPos());
            row2Adapter.notifyDataSetChanged();
        }
        if (group3 != null && row3Adapter != null) {
            scrollableLayoutManager3.smoothScrollToPosition(rv3, new RecyclerView.State(), group3.getCurrentPos());
            row3Adapter.notifyDataSetChanged();
        }
        if (group4 != null && row4Adapter != null) {
            scrollableLayoutManager4.smoothScrollToPosition(rv4, new RecyclerView.State(), group4.getCurrentPos());
            row4Adapter.notifyDataSetChanged();
        }
        if (group5 != null && row5Adapter != null) {
            scrollableLayoutManager5.smoothScrollToPosition(rv5, new RecyclerView.State(), group5.getCurrentPos());
            row5Adapter.notifyDataSetChanged();
        }
        scrollableLayoutManager6.smoothScrollToPosition(rv6, new RecyclerView.State(), group6.getCurrentPos());
        row6Adapter.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The header holder wraps the container, whose content setGroups manages, so there is
        // nothing to bind.
        if (position == 0) {
            return;
        }
        // Adjust position to account for header
        int dataPosition = position - 1;
        // Every non-header position gets a CardChildViewHolder from onCreateViewHolder, so the
        // cast holds; position 3, for example, reads dataList index 2.
        CardChildViewHolder holder = (CardChildViewHolder) viewHolder;
        VodBean item = dataList.get(dataPosition);
        // Stores the item on the view so onClick can find it.
        holder.itemView.setTag(R.id.itemData, item);
        holder.itemView.setOnClickListener(this);
        CardChildViewHolder.getTitle(holder).setText(item.getVodName());
        // The blurb is always hidden in this list.
        CardChildViewHolder.getBlurb(holder).setVisibility(View.GONE);

        String tag = item.getCustomTag();
        // A non-empty custom tag hides the tip, styles upTitle through TagStyler and skips the
        // version text below; otherwise the tip gets the default tag through TagStyler.
        if(!TextUtils.isEmpty(tag)){
            CardChildViewHolder.getTip(holder).setVisibility(View.GONE);
            CardChildViewHolder.getUpTitle(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
            TagStyler.bindTag(CardChildViewHolder.getUpTitle(holder), position, null,
                    tag, item.getCustomTagColor(), item.getCustomTagTextColor(),
                    Color.parseColor("#ED9F2F"), 8);
        } else {
            TagStyler.bindTag(CardChildViewHolder.getTip(holder), position, item.getDefaultTag(), null, null, null, 0, 4);
        }
        
        // 显示vodVersion版本（统一黄色样式）
        if (TextUtils.isEmpty(tag)) {
            String version = item.getVodVersion();
            if (version != null && !version.isEmpty()) {
                CardChildViewHolder.getUpTitle(holder).setVisibility(View.VISIBLE);
                CardChildViewHolder.getUpTitle(holder).setText(version);
                CardChildViewHolder.getUpTitle(holder).setBackgroundResource(R.drawable.bg_version_tag_custom);
                CardChildViewHolder.getUpTitle(holder).setTextColor(Color.parseColor("#8B4513"));
            } else {
                CardChildViewHolder.getUpTitle(holder).setVisibility(View.GONE);
            }
        }

        // 显示评分
        if (item.getLanguage() != null && !item.getLanguage().equals("0.0") && !item.getLanguage().equals("0")) {
            CardChildViewHolder.getScore(holder).setVisibility(View.VISIBLE);
            CardChildViewHolder.getScore(holder).setText(item.getLanguage());
        } else {
            CardChildViewHolder.getScore(holder).setVisibility(View.GONE);
        }

        // getArea gives the image address that Glide loads below.
        String thumb = item.getArea();
        // 设置默认背景
        CardChildViewHolder.getIcon(holder).setBackgroundResource(R.drawable.bg_yellow);
        CardChildViewHolder.getIcon(holder).setImageResource(android.R.color.transparent);
        
        if (!TextUtils.isEmpty(thumb)) {
            // Caches every variant on disk and skips transformation and the fade animation when
            // the image is set.
            RequestBuilder<Drawable> request = Glide.with(holder.itemView.getContext())
                    .load(thumb)
                    .placeholder(R.drawable.bg_yellow)
                    .error(R.drawable.bg_yellow)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .dontTransform()
                    .dontAnimate();
            // 滚动中降低缩略图比例和加载优先级
            (scrolling ? request.thumbnail(0.1f).priority(Priority.LOW) : request.priority(Priority.NORMAL)).into(CardChildViewHolder.getIcon(holder));
        } else {
            // 删除默认图，显示透明，不向网络请求
            Glide.with(holder.itemView.getContext()).clear(CardChildViewHolder.getIcon(holder));
            // clear cancels any pending load for this view, so a late image from an earlier item
            // cannot land on this card.
            CardChildViewHolder.getIcon(holder).setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is set in onBindViewHolder; PlayActivity.start runs only when the tag is a Vod,
        // and a null tag does nothing.
        Object tag = view.getTag(R.id.itemData);
        if (tag != null && tag instanceof Vod) {
            PlayActivity.start((Vod) tag);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every header holder wraps the same container view built by initContainer.
        if (viewType == TYPE_HEADER) {
            // 使用initContainer中创建的container作为header
            return new HeaderViewHolder(container);
        }
        // Inflated with attachToRoot false, so RecyclerView adds the card to the list itself.
        return new CardChildViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_child, parent, false));
    }

    public static class CardChildViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        public ImageView icon;
        @NonNull
        public TextView tip;
        @NonNull
        public TextView upTitle;
        @NonNull
        public TextView title;
        @NonNull
        public TextView blurb;
        @NonNull
        public TextView score;


        /**
         * Looks up the card's views once per holder, so binding needs no further lookups.
         */
        public CardChildViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_iv_card_child_icon);
            tip = itemView.findViewById(R.id.item_tv_card_child_tip);
            upTitle = itemView.findViewById(R.id.item_tv_card_child_up_title);
            title = itemView.findViewById(R.id.item_tv_card_child_title);
            blurb = itemView.findViewById(R.id.item_tv_card_child_vod_blurb);
            score = itemView.findViewById(R.id.item_tv_card_score);
        }



        /**
         * Static accessors that onBindViewHolder uses to reach the holder's views.
         */
        public static TextView getTitle(CardChildViewHolder holder) {
            return holder.title;
        }

        public static TextView getBlurb(CardChildViewHolder holder) {
            return holder.blurb;
        }

        public static TextView getTip(CardChildViewHolder holder) {
            return holder.tip;
        }

        public static TextView getUpTitle(CardChildViewHolder holder) {
            return holder.upTitle;
        }

        public static TextView getScore(CardChildViewHolder holder) {
            return holder.score;
        }

        public static ImageView getIcon(CardChildViewHolder holder) {
            return holder.icon;
        }
    }

    /**
     * Holds the container as the header's item view and binds nothing.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    
    /**
     * Grid for the outer list: the header at position 0 takes all columns and each card takes one.
     * With positions 0 to 6, the header fills the first grid row, then cards 1 to 3 and 4 to 6
     * each fill a row.
     */
    public static class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

        public GridLayoutManager(Context context) {
            super(context, GRID_SPAN_COUNT);
            setSpanSizeLookup(new androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 如果该位置是 Header，则占 3 列；其他则占 1 列
                    return position == 0 ? GRID_SPAN_COUNT : 1;
                }
            });
        }
    }

    /**
     * Column count for the grid; the header span uses the same constant, so changing it keeps the
     * header full width.
     */
    public static final int GRID_SPAN_COUNT = 3;

}
