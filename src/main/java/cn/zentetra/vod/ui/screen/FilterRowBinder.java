/*
 * Binds each TitleSelector row of a MultiType list to a nested, horizontally scrolling
 * RecyclerView that shows the row's TitleItem entries through a single TitleViewBinder. The holder
 * builds the nested layout manager, adapter and binder once when it is created. Each bind then
 * pushes the selector's titles into that adapter and, when a listener was given, hands it to the
 * holder's binder. Every row this binder creates shares the same listener.
 */
package cn.zentetra.vod.ui.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;

import androidx.annotation.NonNull;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import listener.OnItemClickListener;

public class FilterRowBinder extends ItemViewBinder<TitleSelector, FilterRowBinder.FilterRowHolder> {

    public OnItemClickListener itemClickListener;

    public FilterRowBinder(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public FilterRowHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
        // The holder casts the inflated root to RecyclerView, so the root of item_rv must be a
        // RecyclerView or construction fails.
        return new FilterRowHolder(inflater.inflate(R.layout.item_rv, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterRowHolder holder, @NonNull TitleSelector root) {
        // setItems returns early on a null list, so the row would keep the items it held from its
        // previous bind.
        FilterRowHolder.bindItems(holder,root.getTitles());
        // Without a listener, the holder's binder keeps whatever listener it already had.
        if(itemClickListener!=null){
            FilterRowHolder.getBinder(holder).setItemClickListener(itemClickListener);
        }
    }

    public static class FilterRowHolder extends RecyclerView.ViewHolder{

        public final RecyclerView recyclerView;
        public MultiTypeAdapter adapter;
        public List<TitleItem> items;
        public TitleViewBinder binder;

        public FilterRowHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView;
            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext());
            manager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
            adapter = new MultiTypeAdapter();
            binder = new TitleViewBinder();
            // The same binder instance serves every bind of this holder, which lets
            // onBindViewHolder reach it through getBinder.
            adapter.register(TitleItem.class,binder);
            recyclerView.setAdapter(adapter);
        }

        public final void setItems(List<TitleItem> titles){
            if (titles == null){
                return;
            }
            this.items = titles;
            adapter.setItems(this.items);
            // The whole nested list is redrawn because no diff against the old items is made.
            adapter.notifyDataSetChanged();
        }

        /**
         * The raw List reaches setItems through an unchecked conversion, so the element type is
         * not checked here.
         */
        public static void bindItems(FilterRowHolder holder,List titles){
            holder.setItems(titles);
        }

        public static TitleViewBinder getBinder(FilterRowHolder holder){
            return holder.binder;
        }
    }

}
