/*
 * Small stand-in for the BaseRecyclerViewAdapterHelper 2.9.x library (com.chad.library.adapter.base),
 * written from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ViewHolder with short-hand setters for the views of its row, looked up by id (and cached).
 * Positions come from RecyclerView.ViewHolder (getAdapterPosition, getLayoutPosition, ...).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();
    private final Set<Integer> mChildClickViewIds = new LinkedHashSet<>();
    private BaseQuickAdapter mAdapter;

    public BaseViewHolder(@NonNull View view) {
        super(view);
    }

    /** The row view with this id (null if the row has none). */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return (T) view;
    }

    public BaseViewHolder setText(@IdRes int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setTextColor(@IdRes int viewId, @ColorInt int textColor) {
        TextView view = getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    /** visible true shows the view, false makes it INVISIBLE (it keeps its space). */
    public BaseViewHolder setVisible(@IdRes int viewId, boolean visible) {
        View view = getView(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    /** visible true shows the view, false makes it GONE. */
    public BaseViewHolder setGone(@IdRes int viewId, boolean visible) {
        View view = getView(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Checks or unchecks a Checkable view (CheckBox, Switch, ...). */
    public BaseViewHolder setChecked(@IdRes int viewId, boolean checked) {
        View view = getView(viewId);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        }
        return this;
    }

    /**
     * Makes these child views report their clicks to the adapter's OnItemChildClickListener,
     * with the row's position.
     */
    public BaseViewHolder addOnClickListener(@IdRes final int... viewIds) {
        for (int id : viewIds) {
            mChildClickViewIds.add(id);
            View child = getView(id);
            if (child == null) {
                continue;
            }
            if (!child.isClickable()) {
                child.setClickable(true);
            }
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseQuickAdapter adapter = mAdapter;
                    if (adapter == null || adapter.getOnItemChildClickListener() == null) {
                        return;
                    }
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    adapter.getOnItemChildClickListener().onItemChildClick(adapter, v, position);
                }
            });
        }
        return this;
    }

    /** The ids given to addOnClickListener. */
    public Set<Integer> getChildClickViewIds() {
        return mChildClickViewIds;
    }

    void setAdapter(BaseQuickAdapter adapter) {
        mAdapter = adapter;
    }
}
