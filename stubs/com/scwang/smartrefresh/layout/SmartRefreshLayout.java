/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A layout that hosts one content view (a list or any view) with an optional header above it and
 * a footer below it.
 *
 * <ul>
 * <li>Refresh: pulling the content down from its top past the header's height and letting go, or
 * {@link #autoRefresh()}, enters {@link RefreshState#Refreshing} and calls the refresh listener(s);
 * {@link #finishRefresh()} ends it.</li>
 * <li>Load more: pulling the content up from its end, scrolling a RecyclerView inside the content
 * to its end (auto load-more), or {@link #autoLoadMore()}, enters {@link RefreshState#Loading} and
 * calls the load-more listener(s); {@link #finishLoadMore()} ends it. Nothing loads once
 * {@link #setNoMoreData(boolean) no-more-data} is set, until it is cleared.</li>
 * </ul>
 * Children given in XML are sorted by type: a {@link RefreshHeader} becomes the header, a
 * {@link RefreshFooter} the footer, and the first other child the content. Moves are applied at
 * once (no animation) so the state is easy to follow.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    /** Header used by every layout that is attached without one. */
    public static void setDefaultRefreshHeaderCreator(@NonNull DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    /** Footer used by every layout that is attached without one (a ClassicsFooter if none is set). */
    public static void setDefaultRefreshFooterCreator(@NonNull DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    // ---- parts
    protected View mContentView;
    protected RefreshHeader mRefreshHeader;
    protected RefreshFooter mRefreshFooter;
    /** The scrolling view inside the content (the content itself if none is found). */
    protected View mScrollTarget;
    private RecyclerView mWatchedRecycler;
    private boolean mAddingPart;

    // ---- switches
    protected boolean mEnableRefresh = true;
    protected boolean mEnableLoadMore = false;
    /** Set once the app (or XML) has switched load-more itself; then a listener no longer turns it on. */
    protected boolean mManualLoadMore = false;
    protected boolean mEnableAutoLoadMore = true;
    protected boolean mEnableLoadMoreWhenContentNotFull = true;
    protected boolean mEnablePureScrollMode = false;
    protected boolean mEnableOverScrollBounce = true;
    protected boolean mEnableOverScrollDrag = false;
    protected boolean mEnableNestedScroll = true;
    protected boolean mEnableScrollContentWhenLoaded = true;
    protected boolean mEnableScrollContentWhenRefreshed = true;
    protected boolean mEnableFooterFollowWhenNoMoreData = false;
    protected boolean mEnableHeaderTranslationContent = true;
    protected boolean mEnableFooterTranslationContent = true;
    protected boolean mDisableContentWhenRefresh = false;
    protected boolean mDisableContentWhenLoading = false;

    // ---- state
    protected RefreshState mState = RefreshState.None;
    protected boolean mNoMoreData = false;
    /** Current pull distance: above 0 the header is showing, below 0 the footer. */
    protected int mSpinner = 0;
    protected int[] mPrimaryColors;
    private int mHeaderHeight;
    private int mFooterHeight;
    private int mHeaderInitHeight = -1;
    private int mFooterInitHeight = -1;
    protected float mDragRate = 0.5f;
    protected float mMaxDragRate = 2.5f;

    // ---- listeners
    protected OnRefreshListener mRefreshListener;
    protected OnLoadMoreListener mLoadMoreListener;
    protected OnMultiPurposeListener mMultiPurposeListener;

    // ---- touch
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mDragStartY;
    /** 0 when not dragging, 1 while pulling down (refresh), -1 while pulling up (load more). */
    private int mDragDirection;

    private final RefreshKernel mKernel = new RefreshKernel() {
        @NonNull
        @Override
        public RefreshLayout getRefreshLayout() {
            return SmartRefreshLayout.this;
        }

        @NonNull
        @Override
        public RefreshKernel setState(@NonNull RefreshState state) {
            if (state == RefreshState.None) {
                moveSpinner(0, false);
            }
            notifyState(state);
            return this;
        }
    };

    private final RecyclerView.OnScrollListener mScrollWatcher = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Auto load-more: the list was scrolled down and has reached its end.
            if (dy > 0 && mEnableAutoLoadMore && mState == RefreshState.None && canLoadMore()
                    && !recyclerView.canScrollVertically(1)) {
                startLoading(false);
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipToPadding(false);
        if (attrs != null) {
            readXmlSwitches(attrs);
        }
    }

    /** Reads the srl* switches given in XML, by attribute name (whatever namespace they came in). */
    private void readXmlSwitches(AttributeSet attrs) {
        Integer primary = null;
        Integer accent = null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null || !name.startsWith("srl")) {
                continue;
            }
            // Any srl attribute not matched below is ignored in this stub, so srlDragRate,
            // srlHeaderHeight or srlEnableScrollContentWhenRefreshed given in XML change nothing,
            // while the library reads them from the layout's attributes.
            switch (name) {
                case "srlEnableRefresh":
                    mEnableRefresh = attrs.getAttributeBooleanValue(i, mEnableRefresh);
                    break;
                case "srlEnableLoadMore":
                    mEnableLoadMore = attrs.getAttributeBooleanValue(i, mEnableLoadMore);
                    mManualLoadMore = true;
                    break;
                case "srlEnableAutoLoadMore":
                    mEnableAutoLoadMore = attrs.getAttributeBooleanValue(i, mEnableAutoLoadMore);
                    break;
                case "srlEnableLoadMoreWhenContentNotFull":
                    mEnableLoadMoreWhenContentNotFull = attrs.getAttributeBooleanValue(i, mEnableLoadMoreWhenContentNotFull);
                    break;
                case "srlEnablePureScrollMode":
                    mEnablePureScrollMode = attrs.getAttributeBooleanValue(i, mEnablePureScrollMode);
                    break;
                case "srlEnableOverScrollBounce":
                    mEnableOverScrollBounce = attrs.getAttributeBooleanValue(i, mEnableOverScrollBounce);
                    break;
                case "srlEnableOverScrollDrag":
                    mEnableOverScrollDrag = attrs.getAttributeBooleanValue(i, mEnableOverScrollDrag);
                    break;
                case "srlEnableNestedScrolling":
                    mEnableNestedScroll = attrs.getAttributeBooleanValue(i, mEnableNestedScroll);
                    break;
                case "srlEnableScrollContentWhenLoaded":
                    mEnableScrollContentWhenLoaded = attrs.getAttributeBooleanValue(i, mEnableScrollContentWhenLoaded);
                    break;
                case "srlEnableFooterFollowWhenNoMoreData":
                    mEnableFooterFollowWhenNoMoreData = attrs.getAttributeBooleanValue(i, mEnableFooterFollowWhenNoMoreData);
                    break;
                case "srlEnableHeaderTranslationContent":
                    mEnableHeaderTranslationContent = attrs.getAttributeBooleanValue(i, mEnableHeaderTranslationContent);
                    break;
                case "srlEnableFooterTranslationContent":
                    mEnableFooterTranslationContent = attrs.getAttributeBooleanValue(i, mEnableFooterTranslationContent);
                    break;
                case "srlDisableContentWhenRefresh":
                    mDisableContentWhenRefresh = attrs.getAttributeBooleanValue(i, mDisableContentWhenRefresh);
                    break;
                case "srlDisableContentWhenLoading":
                    mDisableContentWhenLoading = attrs.getAttributeBooleanValue(i, mDisableContentWhenLoading);
                    break;
                case "srlPrimaryColor":
                    primary = readColor(attrs, i);
                    break;
                case "srlAccentColor":
                    accent = readColor(attrs, i);
                    break;
                default:
                    break;
            }
        }
        if (primary != null) {
            mPrimaryColors = accent != null ? new int[]{primary, accent} : new int[]{primary};
        }
    }

    private int readColor(AttributeSet attrs, int index) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) {
            try {
                return ContextCompat.getColor(getContext(), res);
            } catch (RuntimeException ignored) {
                // not a colour resource: fall through to the literal value
            }
        }
        return attrs.getAttributeIntValue(index, 0);
    }

    // ------------------------------------------------------------------ children

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mAddingPart) {
            return;
        }
        if (child instanceof RefreshHeader && mRefreshHeader == null) {
            mRefreshHeader = (RefreshHeader) child;
            applyColors(mRefreshHeader);
        } else if (child instanceof RefreshFooter && mRefreshFooter == null) {
            mRefreshFooter = (RefreshFooter) child;
            applyColors(mRefreshFooter);
            mRefreshFooter.setNoMoreData(mNoMoreData);
        } else if (mContentView == null) {
            mContentView = child;
            mScrollTarget = null;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (mRefreshHeader != null && child == mRefreshHeader.getView()) {
            mRefreshHeader = null;
            mHeaderInitHeight = -1;
        } else if (mRefreshFooter != null && child == mRefreshFooter.getView()) {
            mRefreshFooter = null;
            mFooterInitHeight = -1;
        } else if (child == mContentView) {
            mContentView = null;
            mScrollTarget = null;
            watchRecycler(null);
        }
    }

    private boolean isHeaderView(View v) {
        return mRefreshHeader != null && v == mRefreshHeader.getView();
    }

    private boolean isFooterView(View v) {
        return mRefreshFooter != null && v == mRefreshFooter.getView();
    }

    private void addPart(RefreshInternal part, boolean onTop) {
        View view = part.getView();
        ViewGroup.LayoutParams given = view.getLayoutParams();
        MarginLayoutParams lp = given instanceof MarginLayoutParams
                ? (MarginLayoutParams) given
                : new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                given != null && given.height != LayoutParams.MATCH_PARENT ? given.height : LayoutParams.WRAP_CONTENT);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mAddingPart = true;
        try {
            addView(view, onTop ? -1 : 0, lp);
        } finally {
            mAddingPart = false;
        }
        applyColors(part);
    }

    private static boolean isFixed(SpinnerStyle style) {
        return style == SpinnerStyle.FixedBehind || style == SpinnerStyle.FixedFront
                || style == SpinnerStyle.MatchLayout;
    }

    private static boolean isFront(SpinnerStyle style) {
        return style == SpinnerStyle.FixedFront || style == SpinnerStyle.MatchLayout;
    }

    @Override
    public SmartRefreshLayout setRefreshHeader(@NonNull RefreshHeader header) {
        if (mRefreshHeader != null) {
            View old = mRefreshHeader.getView();
            mRefreshHeader = null;
            removeView(old);
        }
        mRefreshHeader = header;
        mHeaderInitHeight = -1;
        addPart(header, isFront(header.getSpinnerStyle()));
        return this;
    }

    @Override
    public SmartRefreshLayout setRefreshFooter(@NonNull RefreshFooter footer) {
        if (mRefreshFooter != null) {
            View old = mRefreshFooter.getView();
            mRefreshFooter = null;
            removeView(old);
        }
        mRefreshFooter = footer;
        mFooterInitHeight = -1;
        addPart(footer, isFront(footer.getSpinnerStyle()));
        footer.setNoMoreData(mNoMoreData);
        return this;
    }

    @Nullable
    @Override
    public RefreshHeader getRefreshHeader() {
        return mRefreshHeader;
    }

    @Nullable
    @Override
    public RefreshFooter getRefreshFooter() {
        return mRefreshFooter;
    }

    @NonNull
    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no header creator set, this stub adds no header at all: a pull down can still
        // refresh, using the 60dp fallback trigger, but nothing is drawn above the content. The
        // library instead attaches a default header of its own in that case.
        if (mRefreshHeader == null && sHeaderCreator != null) {
            setRefreshHeader(sHeaderCreator.createRefreshHeader(getContext(), this));
        }
        if (mRefreshFooter == null) {
            setRefreshFooter(sFooterCreator != null
                    ? sFooterCreator.createRefreshFooter(getContext(), this)
                    : new ClassicsFooter(getContext()));
        }
        findScrollTarget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        watchRecycler(null);
    }

    /** Finds the vertically scrolling view inside the content and watches it for auto load-more. */
    private void findScrollTarget() {
        if (mContentView == null) {
            mScrollTarget = null;
            watchRecycler(null);
            return;
        }
        View found = findVerticalScroller(mContentView);
        mScrollTarget = found != null ? found : mContentView;
        watchRecycler(mScrollTarget instanceof RecyclerView ? (RecyclerView) mScrollTarget : null);
    }

    private static View findVerticalScroller(View view) {
        if (view.getVisibility() == GONE) {
            return null;
        }
        if (view instanceof RecyclerView) {
            RecyclerView.LayoutManager lm = ((RecyclerView) view).getLayoutManager();
            if (lm == null || lm.canScrollVertically()) {
                return view;
            }
        } else if (view instanceof android.widget.AbsListView || view instanceof android.widget.ScrollView
                || view instanceof androidx.core.view.ScrollingView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVerticalScroller(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void watchRecycler(@Nullable RecyclerView recycler) {
        if (mWatchedRecycler == recycler) {
            return;
        }
        if (mWatchedRecycler != null) {
            mWatchedRecycler.removeOnScrollListener(mScrollWatcher);
        }
        mWatchedRecycler = recycler;
        if (recycler != null) {
            recycler.addOnScrollListener(mScrollWatcher);
        }
    }

    // ------------------------------------------------------------------ measure / layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentW = 0;
        int contentH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isHeaderView(child) || isFooterView(child)) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            contentW = Math.max(contentW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            contentH = Math.max(contentH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        int width = resolveSize(Math.max(contentW + getPaddingLeft() + getPaddingRight(),
                getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(contentH + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int partW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int partH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        if (mRefreshHeader != null && mRefreshHeader.getView().getParent() == this) {
            View header = mRefreshHeader.getView();
            measureChildWithMargins(header, partW, 0, partH, 0);
            mHeaderHeight = header.getMeasuredHeight();
        } else {
            mHeaderHeight = 0;
        }
        if (mRefreshFooter != null && mRefreshFooter.getView().getParent() == this) {
            View footer = mRefreshFooter.getView();
            measureChildWithMargins(footer, partW, 0, partH, 0);
            mFooterHeight = footer.getMeasuredHeight();
        } else {
            mFooterHeight = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cl = left + lp.leftMargin;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int ct;
            if (isHeaderView(child)) {
                // Translate: parked just above the content; fixed styles sit at the top edge.
                ct = isFixed(mRefreshHeader.getSpinnerStyle()) ? top + lp.topMargin : top - h - lp.bottomMargin;
            } else if (isFooterView(child)) {
                ct = isFixed(mRefreshFooter.getSpinnerStyle()) ? bottom - h - lp.bottomMargin : bottom + lp.topMargin;
            } else {
                ct = top + lp.topMargin;
            }
            child.layout(cl, ct, cl + w, ct + h);
        }
        initParts();
        if (mScrollTarget == null || (mScrollTarget == mContentView && !(mContentView instanceof RecyclerView))) {
            findScrollTarget();
        }
        applySpinner();
    }

    private void initParts() {
        if (mRefreshHeader != null && mHeaderInitHeight != mHeaderHeight) {
            mHeaderInitHeight = mHeaderHeight;
            mRefreshHeader.onInitialized(mKernel, mHeaderHeight, maxDrag(mHeaderHeight));
        }
        if (mRefreshFooter != null && mFooterInitHeight != mFooterHeight) {
            mFooterInitHeight = mFooterHeight;
            mRefreshFooter.onInitialized(mKernel, mFooterHeight, maxDrag(mFooterHeight));
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ------------------------------------------------------------------ spinner

    private int defaultTrigger() {
        return (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int headerTrigger() {
        return mHeaderHeight > 0 ? mHeaderHeight : defaultTrigger();
    }

    private int footerTrigger() {
        return mFooterHeight > 0 ? mFooterHeight : defaultTrigger();
    }

    private int maxDrag(int height) {
        return (int) ((height > 0 ? height : defaultTrigger()) * mMaxDragRate);
    }

    /** Positions header, content and footer for the current spinner. */
    private void applySpinner() {
        int spinner = mSpinner;
        float contentShift = 0;
        if (spinner > 0 && mEnableHeaderTranslationContent
                && (mRefreshHeader == null || !isFront(mRefreshHeader.getSpinnerStyle()))) {
            contentShift = spinner;
        } else if (spinner < 0 && mEnableFooterTranslationContent
                && (mRefreshFooter == null || !isFront(mRefreshFooter.getSpinnerStyle()))) {
            contentShift = spinner;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isHeaderView(child)) {
                if (isFixed(mRefreshHeader.getSpinnerStyle())) {
                    child.setTranslationY(0);
                    child.setVisibility(spinner > 0 ? VISIBLE : INVISIBLE);
                } else {
                    child.setTranslationY(Math.max(spinner, 0));
                }
            } else if (isFooterView(child)) {
                if (isFixed(mRefreshFooter.getSpinnerStyle())) {
                    child.setTranslationY(0);
                    child.setVisibility(spinner < 0 ? VISIBLE : INVISIBLE);
                } else {
                    child.setTranslationY(Math.min(spinner, 0));
                }
            } else {
                child.setTranslationY(contentShift);
            }
        }
    }

    /** Moves to the given pull distance and tells the header / footer. */
    protected void moveSpinner(int spinner, boolean dragging) {
        int old = mSpinner;
        mSpinner = spinner;
        applySpinner();
        if (old == spinner) {
            return;
        }
        if (mRefreshHeader != null && (spinner > 0 || old > 0)) {
            int h = headerTrigger();
            int offset = Math.max(spinner, 0);
            mRefreshHeader.onMoving(dragging, offset / (float) h, offset, h, maxDrag(h));
        }
        if (mRefreshFooter != null && (spinner < 0 || old < 0)) {
            int h = footerTrigger();
            int offset = Math.max(-spinner, 0);
            mRefreshFooter.onMoving(dragging, offset / (float) h, offset, h, maxDrag(h));
        }
    }

    /** Enters a state and tells the header, the footer and the multi-purpose listener. */
    protected void notifyState(RefreshState state) {
        RefreshState old = mState;
        if (old == state) {
            return;
        }
        mState = state;
        if (mRefreshHeader != null) {
            mRefreshHeader.onStateChanged(this, old, state);
        }
        if (mRefreshFooter != null) {
            mRefreshFooter.onStateChanged(this, old, state);
        }
        if (mMultiPurposeListener != null) {
            mMultiPurposeListener.onStateChanged(this, old, state);
        }
    }

    @NonNull
    @Override
    public RefreshState getState() {
        return mState;
    }

    @Override
    public boolean isRefreshing() {
        return mState == RefreshState.Refreshing;
    }

    @Override
    public boolean isLoading() {
        return mState == RefreshState.Loading;
    }

    private boolean canRefresh() {
        return mEnableRefresh && !mEnablePureScrollMode;
    }

    private boolean canLoadMore() {
        return mEnableLoadMore && !mEnablePureScrollMode && !mNoMoreData;
    }

    private void startRefreshing(boolean released) {
        int h = headerTrigger();
        if (released) {
            notifyState(RefreshState.RefreshReleased);
            if (mRefreshHeader != null) {
                mRefreshHeader.onReleased(this, h, maxDrag(h));
            }
        }
        moveSpinner(mRefreshHeader != null ? mHeaderHeight : 0, false);
        notifyState(RefreshState.Refreshing);
        if (mRefreshHeader != null) {
            mRefreshHeader.onStartAnimator(this, h, maxDrag(h));
        }
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
        if (mMultiPurposeListener != null) {
            mMultiPurposeListener.onRefresh(this);
        }
    }

    private void startLoading(boolean released) {
        int h = footerTrigger();
        if (released) {
            notifyState(RefreshState.LoadReleased);
            if (mRefreshFooter != null) {
                mRefreshFooter.onReleased(this, h, maxDrag(h));
            }
        }
        moveSpinner(mRefreshFooter != null ? -mFooterHeight : 0, false);
        notifyState(RefreshState.Loading);
        if (mRefreshFooter != null) {
            mRefreshFooter.onStartAnimator(this, h, maxDrag(h));
        }
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
        if (mMultiPurposeListener != null) {
            mMultiPurposeListener.onLoadMore(this);
        }
    }

    // ------------------------------------------------------------------ touch

    private boolean contentCanScrollUp() {
        View target = mScrollTarget != null ? mScrollTarget : mContentView;
        return target != null && target.canScrollVertically(-1);
    }

    private boolean contentCanScrollDown() {
        View target = mScrollTarget != null ? mScrollTarget : mContentView;
        return target != null && target.canScrollVertically(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if ((mState == RefreshState.Refreshing && mDisableContentWhenRefresh)
                || (mState == RefreshState.Loading && mDisableContentWhenLoading)) {
            return true;
        }
        if (!isEnabled() || mContentView == null || (!canRefresh() && !canLoadMore())) {
            mDragDirection = 0;
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mDragDirection = 0;
                super.dispatchTouchEvent(e);
                // Keep receiving the gesture even when no child takes it, so a pull can start.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A pull only starts from None here, so the content cannot be dragged while
                // refreshing or loading; the library also lets the user drag the header or footer
                // back during those states.
                if (mDragDirection == 0 && mState == RefreshState.None) {
                    float dy = e.getY() - mDownY;
                    float dx = e.getX() - mDownX;
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                        if (dy > 0 && canRefresh() && !contentCanScrollUp()) {
                            mDragDirection = 1;
                        } else if (dy < 0 && canLoadMore() && !contentCanScrollDown()
                                && (mEnableLoadMoreWhenContentNotFull || contentCanScrollUp())) {
                            mDragDirection = -1;
                        }
                        if (mDragDirection != 0) {
                            mDragStartY = e.getY();
                            MotionEvent cancel = MotionEvent.obtain(e);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                    }
                }
                if (mDragDirection != 0) {
                    onDrag(e.getY() - mDragStartY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragDirection != 0) {
                    onRelease();
                    mDragDirection = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    private void onDrag(float distance) {
        // The pull follows the finger at a fixed drag rate and stops hard at the max drag. For
        // example, a 300px finger move at rate 0.5 gives 150px, capped at header height times 2.5.
        // The library instead damps the pull past the header height, so it slows as it nears the
        // max.
        int pulled = (int) (distance * mDragRate);
        if (mDragDirection > 0) {
            int h = headerTrigger();
            int spinner = Math.max(0, Math.min(pulled, maxDrag(h)));
            moveSpinner(spinner, true);
            notifyState(spinner >= h ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else {
            int h = footerTrigger();
            int spinner = Math.min(0, Math.max(pulled, -maxDrag(h)));
            moveSpinner(spinner, true);
            notifyState(-spinner >= h ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        }
    }

    private void onRelease() {
        if (mState == RefreshState.ReleaseToRefresh) {
            startRefreshing(true);
        } else if (mState == RefreshState.ReleaseToLoad) {
            startLoading(true);
        } else {
            if (mState == RefreshState.PullDownToRefresh) {
                notifyState(RefreshState.PullDownCanceled);
            } else if (mState == RefreshState.PullUpToLoad) {
                notifyState(RefreshState.PullUpCanceled);
            }
            moveSpinner(0, false);
            notifyState(RefreshState.None);
        }
    }

    // ------------------------------------------------------------------ switches

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mManualLoadMore = true;
        mEnableLoadMore = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableAutoLoadMore(boolean enabled) {
        mEnableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        mEnableLoadMoreWhenContentNotFull = enabled;
        return this;
    }

    /** Kept for callers; this stand-in draws no over-scroll bounce. */
    @Override
    public SmartRefreshLayout setEnableOverScrollBounce(boolean enabled) {
        mEnableOverScrollBounce = enabled;
        return this;
    }

    /** Kept for callers; this stand-in does not over-scroll past disabled ends. */
    @Override
    public SmartRefreshLayout setEnableOverScrollDrag(boolean enabled) {
        mEnableOverScrollDrag = enabled;
        return this;
    }

    /** Pure scroll mode: the content may be pulled but never refreshes or loads more. */
    @Override
    public SmartRefreshLayout setEnablePureScrollMode(boolean enabled) {
        mEnablePureScrollMode = enabled;
        return this;
    }

    /** Kept for callers; pulls are read from touch events, not nested scrolling. */
    @Override
    public SmartRefreshLayout setEnableNestedScroll(boolean enabled) {
        mEnableNestedScroll = enabled;
        return this;
    }

    /** Kept for callers; the content is not scrolled on finish in this stand-in. */
    @Override
    public SmartRefreshLayout setEnableScrollContentWhenLoaded(boolean enabled) {
        mEnableScrollContentWhenLoaded = enabled;
        return this;
    }

    /** Kept for callers; the content is not scrolled on finish in this stand-in. */
    @Override
    public SmartRefreshLayout setEnableScrollContentWhenRefreshed(boolean enabled) {
        mEnableScrollContentWhenRefreshed = enabled;
        return this;
    }

    /** Kept for callers; the footer is hidden after every load in this stand-in. */
    @Override
    public SmartRefreshLayout setEnableFooterFollowWhenNoMoreData(boolean enabled) {
        mEnableFooterFollowWhenNoMoreData = enabled;
        return this;
    }

    /** Whether the content moves down with the header (otherwise the header slides over it). */
    @Override
    public SmartRefreshLayout setEnableHeaderTranslationContent(boolean enabled) {
        mEnableHeaderTranslationContent = enabled;
        applySpinner();
        return this;
    }

    /** Whether the content moves up with the footer. */
    @Override
    public SmartRefreshLayout setEnableFooterTranslationContent(boolean enabled) {
        mEnableFooterTranslationContent = enabled;
        applySpinner();
        return this;
    }

    /** While refreshing, touches do not reach the content. */
    @Override
    public SmartRefreshLayout setDisableContentWhenRefresh(boolean disable) {
        mDisableContentWhenRefresh = disable;
        return this;
    }

    /** While loading more, touches do not reach the content. */
    @Override
    public SmartRefreshLayout setDisableContentWhenLoading(boolean disable) {
        mDisableContentWhenLoading = disable;
        return this;
    }

    public boolean isEnableRefresh() {
        return mEnableRefresh;
    }

    public boolean isEnableLoadMore() {
        return mEnableLoadMore;
    }

    public boolean isNoMoreData() {
        return mNoMoreData;
    }

    // ------------------------------------------------------------------ colours

    private void applyColors(RefreshInternal part) {
        if (part != null && mPrimaryColors != null) {
            part.setPrimaryColors(mPrimaryColors);
        }
    }

    @Override
    public SmartRefreshLayout setPrimaryColors(@ColorInt int... primaryColors) {
        mPrimaryColors = primaryColors;
        applyColors(mRefreshHeader);
        applyColors(mRefreshFooter);
        return this;
    }

    @Override
    public SmartRefreshLayout setPrimaryColorsId(@ColorRes int... primaryColorIds) {
        int[] colors = new int[primaryColorIds.length];
        for (int i = 0; i < primaryColorIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), primaryColorIds[i]);
        }
        return setPrimaryColors(colors);
    }

    // ------------------------------------------------------------------ listeners

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    /** Also turns load-more on, unless the app switched load-more itself. */
    @Override
    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        if (!mManualLoadMore && listener != null) {
            mEnableLoadMore = true;
        }
        return this;
    }

    /** Called along with the refresh and load-more listeners, and on every state change. */
    @Override
    public SmartRefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        mMultiPurposeListener = listener;
        return this;
    }

    // ------------------------------------------------------------------ refresh

    @Override
    public boolean autoRefresh() {
        return autoRefresh(0);
    }

    /**
     * Starts a refresh (after delayed ms, and never inside the caller's own call) as if the user
     * had pulled the content down. Returns false when refresh is off or the layout is busy.
     */
    @Override
    public boolean autoRefresh(int delayed) {
        if (mState != RefreshState.None || !canRefresh()) {
            return false;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.None && canRefresh()) {
                    startRefreshing(false);
                }
            }
        };
        if (delayed > 0) {
            postDelayed(start, delayed);
        } else {
            post(start);
        }
        return true;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(0, true, null);
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        return finishRefresh(delayed, true, null);
    }

    @Override
    public SmartRefreshLayout finishRefresh(boolean success) {
        return finishRefresh(0, success, null);
    }

    /**
     * Ends a refresh: RefreshFinish while the header shows its finished look (the time its
     * onFinish asks for), then None with the header hidden. noMoreData, if given, is applied too.
     */
    @Override
    public SmartRefreshLayout finishRefresh(int delayed, final boolean success, @Nullable final Boolean noMoreData) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.Refreshing || mState == RefreshState.RefreshReleased) {
                    notifyState(RefreshState.RefreshFinish);
                    int stay = mRefreshHeader != null ? mRefreshHeader.onFinish(SmartRefreshLayout.this, success) : 0;
                    if (noMoreData != null) {
                        setNoMoreData(noMoreData);
                    }
                    Runnable close = new Runnable() {
                        @Override
                        public void run() {
                            if (mState == RefreshState.RefreshFinish) {
                                moveSpinner(0, false);
                                notifyState(RefreshState.None);
                            }
                        }
                    };
                    if (stay > 0) {
                        postDelayed(close, stay);
                    } else {
                        close.run();
                    }
                } else if (noMoreData != null) {
                    setNoMoreData(noMoreData);
                }
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
        return this;
    }

    // ------------------------------------------------------------------ load more

    @Override
    public boolean autoLoadMore() {
        return autoLoadMore(0);
    }

    /**
     * Starts a load-more (after delayed ms, and never inside the caller's own call) as if the
     * user had pulled the content up. Returns false when load-more is off, there is no more data,
     * or the layout is busy.
     */
    @Override
    public boolean autoLoadMore(int delayed) {
        if (mState != RefreshState.None || !canLoadMore()) {
            return false;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (mState == RefreshState.None && canLoadMore()) {
                    startLoading(false);
                }
            }
        };
        if (delayed > 0) {
            postDelayed(start, delayed);
        } else {
            post(start);
        }
        return true;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(0, true, false);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        return finishLoadMore(delayed, true, false);
    }

    @Override
    public SmartRefreshLayout finishLoadMore(boolean success) {
        return finishLoadMore(0, success, false);
    }

    /**
     * Ends a load-more: LoadFinish while the footer shows its finished look, then None with the
     * footer hidden. noMoreData true also marks the end of the data.
     */
    @Override
    public SmartRefreshLayout finishLoadMore(int delayed, final boolean success, final boolean noMoreData) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (noMoreData) {
                    setNoMoreData(true);
                }
                if (mState == RefreshState.Loading || mState == RefreshState.LoadReleased) {
                    notifyState(RefreshState.LoadFinish);
                    int stay = mRefreshFooter != null ? mRefreshFooter.onFinish(SmartRefreshLayout.this, success) : 0;
                    Runnable close = new Runnable() {
                        @Override
                        public void run() {
                            if (mState == RefreshState.LoadFinish) {
                                moveSpinner(0, false);
                                notifyState(RefreshState.None);
                            }
                        }
                    };
                    if (stay > 0) {
                        postDelayed(close, stay);
                    } else {
                        close.run();
                    }
                }
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
        return finishLoadMore(0, true, true);
    }

    /** Marks (or clears) the end of the data: no load-more starts while it is set. */
    @Override
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mRefreshFooter != null) {
            mRefreshFooter.setNoMoreData(noMoreData);
        }
        return this;
    }
}
