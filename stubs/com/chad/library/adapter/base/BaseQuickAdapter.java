/*
 * Small stand-in for the BaseRecyclerViewAdapterHelper 2.9.x library (com.chad.library.adapter.base),
 * written from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IntRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items: each row is inflated from one layout and bound by
 * the subclass's convert(holder, item). Row clicks go to an OnItemClickListener, clicks on child
 * views registered with BaseViewHolder.addOnClickListener to an OnItemChildClickListener.
 *
 * The list handed to the constructor or to setNewData is kept (not copied), so a caller that
 * changes its own list and calls notify... sees the change.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /** Told about a click on a whole row. */
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    /** Told about a click on a child view registered with BaseViewHolder.addOnClickListener. */
    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected int mLayoutResId;
    protected List<T> mData;

    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private RecyclerView mRecyclerView;

    /** View type of the single row that shows the empty view while the list is empty. */
    public static final int EMPTY_VIEW = 0x00000555;
    /** Holds the empty view set by setEmptyView; null when none is set. */
    private FrameLayout mEmptyLayout;

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        if (layoutResId != 0) {
            mLayoutResId = layoutResId;
        }
    }

    public BaseQuickAdapter(@Nullable List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    /** Binds one row: holder's views from item. */
    protected abstract void convert(@NonNull K helper, T item);

    // ------------------------------------------------------------------ data

    /** The adapter's list (the one it was given). */
    @NonNull
    public List<T> getData() {
        return mData;
    }

    /** The item at position, or null if position is outside the list. */
    @Nullable
    public T getItem(@IntRange(from = 0) int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    /** Replaces the list (keeping the given list object) and redraws every row. */
    public void setNewData(@Nullable List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /** Appends one item. */
    public void addData(@NonNull T data) {
        mutableData().add(data);
        notifyItemInserted(mData.size() - 1);
    }

    /** Appends items. */
    public void addData(@NonNull Collection<? extends T> newData) {
        int start = mData.size();
        mutableData().addAll(newData);
        notifyItemRangeInserted(start, newData.size());
    }

    /** The list, swapped for an ArrayList copy first if the caller gave one that cannot grow. */
    private List<T> mutableData() {
        if (mData.getClass().getName().equals("java.util.Arrays$ArrayList")) {
            mData = new ArrayList<>(mData);
            return mData;
        }
        try {
            mData.addAll(Collections.<T>emptyList());
        } catch (UnsupportedOperationException e) {
            mData = new ArrayList<>(mData);
        }
        return mData;
    }

    @Override
    public int getItemCount() {
        if (isShowingEmptyView()) {
            return 1;
        }
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowingEmptyView()) {
            return EMPTY_VIEW;
        }
        return super.getItemViewType(position);
    }

    // ------------------------------------------------------------------ empty view

    /**
     * Sets the view shown as the only row while the list is empty (it replaces any earlier empty
     * view). Rows come back as soon as the list has items again.
     */
    public void setEmptyView(View emptyView) {
        boolean wasShowing = isShowingEmptyView();
        if (emptyView == null && mEmptyLayout == null) {
            return;
        }
        if (mEmptyLayout == null) {
            Context context = mContext != null ? mContext : emptyView.getContext();
            mEmptyLayout = new FrameLayout(context);
            mEmptyLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        }
        mEmptyLayout.removeAllViews();
        if (emptyView != null) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            mEmptyLayout.addView(emptyView, lp);
        }
        if (mData.isEmpty() && wasShowing != isShowingEmptyView()) {
            notifyDataSetChanged();
        }
    }

    /** Inflates layoutResId (against viewGroup's params, not attached) and sets it as the empty view. */
    public void setEmptyView(@LayoutRes int layoutResId, ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        setEmptyView(view);
    }

    /** The layout that holds the empty view, or null if no empty view was set. */
    public View getEmptyView() {
        return mEmptyLayout;
    }

    /** True while the list is empty and an empty view is set, so that view is the only row. */
    private boolean isShowingEmptyView() {
        return mEmptyLayout != null && mEmptyLayout.getChildCount() > 0 && mData.isEmpty();
    }

    // ------------------------------------------------------------------ listeners

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // Rows already on screen get the click handler too.
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (holder instanceof BaseViewHolder) {
                    bindItemClick((BaseViewHolder) holder);
                }
            }
        }
    }

    @Nullable
    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemChildClickListener(@Nullable OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    @Nullable
    public final OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    /** Reports a click on the row at position to the OnItemClickListener. */
    public void setOnItemClick(View v, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, v, position);
        }
    }

    private void bindItemClick(final BaseViewHolder holder) {
        if (mOnItemClickListener == null) {
            return;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    setOnItemClick(v, position);
                }
            }
        });
    }

    // ------------------------------------------------------------------ RecyclerView.Adapter

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (mContext == null) {
            mContext = recyclerView.getContext();
            mLayoutInflater = LayoutInflater.from(mContext);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mRecyclerView == recyclerView) {
            mRecyclerView = null;
        }
    }

    /** Inflates mLayoutResId into a new holder (subclasses may inflate per view type instead). */
    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        if (viewType == EMPTY_VIEW && mEmptyLayout != null) {
            if (mEmptyLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) mEmptyLayout.getParent()).removeView(mEmptyLayout);
            }
            return createBaseViewHolder(mEmptyLayout);
        }
        return createBaseViewHolder(mLayoutInflater.inflate(mLayoutResId, parent, false));
    }

    /** Binds the row: click handlers, then the subclass's convert. */
    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        if (mContext == null) {
            mContext = holder.itemView.getContext();
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        if (holder.getItemViewType() == EMPTY_VIEW) {
            return;
        }
        holder.setAdapter(this);
        bindItemClick(holder);
        convert(holder, getItem(position));
    }

    /** Wraps a row view in a holder of the adapter's holder type K. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        Class<?> holderClass = findHolderClass(getClass());
        if (holderClass != null && holderClass != BaseViewHolder.class) {
            try {
                Constructor<?> constructor;
                if (holderClass.isMemberClass() && !java.lang.reflect.Modifier.isStatic(holderClass.getModifiers())) {
                    constructor = holderClass.getDeclaredConstructor(getClass(), View.class);
                    constructor.setAccessible(true);
                    return (K) constructor.newInstance(this, view);
                }
                constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (K) constructor.newInstance(view);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Cannot create " + holderClass.getName()
                        + ": it needs a constructor taking the row View", e);
            }
        }
        return (K) new BaseViewHolder(view);
    }

    /** The class given for K by the subclass chain (BaseViewHolder if it cannot be told). */
    private static Class<?> findHolderClass(Class<?> type) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                    Type raw = argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument;
                    if (raw instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) raw)) {
                        return (Class<?>) raw;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
