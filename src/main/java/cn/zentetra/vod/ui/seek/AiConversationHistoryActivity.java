/*
 * Shows the user's AI conversation history as a deduplicated list, reloaded from the server on
 * every resume and new intent. Network calls run on the io scheduler and report back on the main
 * thread, and all subscriptions share one CompositeDisposable that is disposed in onDestroy. The
 * activity and HistoryAdapter hold the same list instance, so each change to conversations is
 * followed by notifyDataSetChanged and an empty-view update. Tapping a row opens
 * AiConversationActivity and closes this screen; a long press asks to delete the record on the
 * server and then removes the row.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.RetrofitManager;

import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.AiConversationBean;
import cn.zentetra.vod.bean.AiConversationPage;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.VodBean;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AiConversationHistoryActivity extends AppCompatActivity {

    public final VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
    /**
     * Collects every request subscription so onDestroy can cancel them and no result handler runs
     * on a destroyed activity.
     */
    public final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Shared with HistoryAdapter by reference; it is changed only in handlers observed on the main
     * thread.
     */
    public final List<AiConversationBean> conversations = new ArrayList<>();

    public HistoryAdapter historyAdapter;
    public View emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView and again on resume and on configuration change, since the
        // night mode may differ each time.
        applyStatusBarStyle();
        setContentView(R.layout.activity_ai_conversation_history);

        ImageView ivBack = findViewById(R.id.iv_history_back);
        if (ivBack != null) ivBack.setOnClickListener(this::onBackClicked);

        RecyclerView rvHistory = findViewById(R.id.rv_history);
        emptyView = findViewById(R.id.ll_history_empty);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets method references, so row taps and long presses come back into
        // openConversation and showDeleteDialog.
        historyAdapter = new HistoryAdapter(this, conversations,
                this::openConversation,
                this::showDeleteDialog);
        rvHistory.setAdapter(historyAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyStatusBarStyle();
        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground.
        loadHistory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when the activity is reused.
        setIntent(intent);
        loadHistory();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyStatusBarStyle();
    }

    private void onBackClicked(View v) {
        finish();
    }

    public final void loadHistory() {
        // Requests only the first page of up to 50 records; later pages are not fetched.
        disposables.add(api.getAiConversations(1, 50)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onHistoryLoaded, this::onLoadError));
    }

    private void onHistoryLoaded(BaseResult<AiConversationPage> result) throws Exception {
        // Cleared first, so a failed result or a missing list leaves the screen empty rather than
        // stale.
        conversations.clear();
        if (result.isSuccess() && result.getData() != null && result.getData().list != null) {
            List<AiConversationBean> list = result.getData().list;
            // 按 keyword（其次 title、id）去重，保留第一条
            Set<String> seenKeywords = new HashSet<>();
            for (AiConversationBean item : list) {
                if (item == null) continue;
                String dedupKey;
                // Keyword and title keys are trimmed and lower-cased, but the id fallback is used
                // as is. Example: keywords "Inception " and "inception" both give "inception", so
                // only the earlier record stays. A record whose key ends up null is dropped.
                if (!TextUtils.isEmpty(item.keyword)) {
                    dedupKey = item.keyword.trim().toLowerCase();
                } else if (!TextUtils.isEmpty(item.title)) {
                    dedupKey = item.title.trim().toLowerCase();
                } else {
                    dedupKey = item.id;
                }
                if (dedupKey == null || seenKeywords.contains(dedupKey)) continue;
                seenKeywords.add(dedupKey);
                conversations.add(item);
            }
        }
        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * On failure the current list stays as it was; only the empty view is refreshed.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        updateEmptyView();
    }

    public final void openConversation(AiConversationBean conversation) {
        // A record without an id cannot be reopened, so the tap is ignored.
        if (conversation == null || TextUtils.isEmpty(conversation.id)) return;
        Intent intent = new Intent(this, AiConversationActivity.class);
        intent.putExtra("conversationId", conversation.id);
        if (!TextUtils.isEmpty(conversation.keyword)) {
            intent.putExtra("keyword", conversation.keyword);
        }
        if (!TextUtils.isEmpty(conversation.seedAnswer)) {
            intent.putExtra("initialAnswer", conversation.seedAnswer);
        }
        if (conversation.films != null && !conversation.films.isEmpty()) {
            // Copied into an ArrayList because putParcelableArrayListExtra takes that type, which
            // also requires VodBean to be Parcelable.
            intent.putParcelableArrayListExtra("initialFilms", new ArrayList<>(conversation.films));
        }
        // Always sent, unlike the optional string extras, so the receiver gets a definite value.
        intent.putExtra("notInCatalog", conversation.notInCatalog);
        if (!TextUtils.isEmpty(conversation.recognizedTitle)) {
            intent.putExtra("recognizedTitle", conversation.recognizedTitle);
        }
        // 标记来自历史记录
        intent.putExtra("fromHistory", true);
        // CLEAR_TOP with SINGLE_TOP brings back an AiConversationActivity already in the task,
        // removes the activities above it and delivers this intent to it instead of starting a new
        // one; this screen then finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public final void showDeleteDialog(AiConversationBean conversation, int position) {
        // Deletion needs a confirming tap; the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除记录")
                .setMessage("确定要删除这条对话记录吗？")
                .setPositiveButton("删除", (dialog, which) -> confirmDelete(conversation, position, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmDelete(AiConversationBean conversation, int position, DialogInterface dialog, int which) {
        deleteConversation(conversation, position);
    }

    public final void deleteConversation(AiConversationBean conversation, int position) {
        // Records without an id are ignored, as in openConversation.
        if (conversation == null || TextUtils.isEmpty(conversation.id)) return;
        disposables.add(api.deleteAiConversation(conversation.id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onDeleteSuccess(position, result), this::onDeleteError));
    }

    private void onDeleteSuccess(int position, BaseResult<?> result) throws Exception {
        // The bounds check covers the -1 that getAdapterPosition returns for a detached row, and a
        // list that shrank while the request was running, for example after a reload. When the
        // position is out of range, nothing changes and no toast shows.
        if (position >= 0 && position < conversations.size()) {
            conversations.remove(position);
            if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
            updateEmptyView();
            Toast.makeText(this, "已删除记录", Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeleteError(Throwable throwable) throws Exception {
        Toast.makeText(this, "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    public final void applyStatusBarStyle() {
        // Dark status-bar text is used unless the system is in night mode.
        boolean useDarkText = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_ai_header_bg));
        BarUtils.setStatusBarLightMode(this, useDarkText);
        // The light-status-bar flag is also set or cleared directly on the decor view, alongside
        // BarUtils, so it matches useDarkText.
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (useDarkText) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_ai_header_bg));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_system_bar));
    }

    public final void updateEmptyView() {
        if (emptyView != null) {
            // The empty view shows whenever the list is empty, including after a failed first
            // load.
            emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws each record with a title, a snippet and an optional poster from the first recommended
     * film, and forwards taps and long presses through the two listener interfaces.
     */
    public static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        public final Context context;
        public final List<AiConversationBean> conversations;
        public final OnItemClickListener itemClickListener;
        public final OnDeleteClickListener deleteClickListener;

        public HistoryAdapter(Context context, List<AiConversationBean> conversations, OnItemClickListener itemClickListener, OnDeleteClickListener deleteClickListener) {
            this.context = context;
            // Stores the caller's list reference rather than a copy, so it sees every change the
            // activity makes.
            this.conversations = conversations;
            this.itemClickListener = itemClickListener;
            this.deleteClickListener = deleteClickListener;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_ai_conversation_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            AiConversationBean item = conversations.get(position);
            // Falls back from keyword to title to a fixed placeholder label.
            String title = !TextUtils.isEmpty(item.keyword) ? item.keyword :
                    !TextUtils.isEmpty(item.title) ? item.title : "未命名对话";
            holder.titleView.setText(title);

            String snippet = !TextUtils.isEmpty(item.seedAnswer) ? item.seedAnswer : "点击继续查看与 AI 的对话内容";
            // Newlines become spaces and the ends are trimmed, e.g. "Hi\nthere\n" shows as "Hi
            // there".
            holder.snippetView.setText(snippet.replace("\n", " ").trim());

            // 显示剧照：如果有推荐影片且有图片URL，显示剧照卡片
            if (item.films != null && !item.films.isEmpty()) {
                VodBean firstFilm = item.films.get(0);
                // A null first film counts as having no image, which hides the card; area is
                // loaded as given, with no base URL prefix.
                String area = firstFilm != null ? firstFilm.getArea() : "";
                if (!TextUtils.isEmpty(area)) {
                    holder.posterCard.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(area)
                            .thumbnail(0.15f)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.bg_yellow)
                            .error(R.drawable.bg_yellow)
                            .into(holder.posterView);
                } else {
                    // The card is hidden explicitly in both branches because holders are recycled.
                    holder.posterCard.setVisibility(View.GONE);
                }
            } else {
                holder.posterCard.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(v -> onItemClicked(item, v));

            // Reads the position at long-press time, since the bound position can shift after
            // removals.
            holder.itemView.setOnLongClickListener(v -> onItemLongClicked(item, holder, v));
        }

        private void onItemClicked(AiConversationBean item, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        }

        private boolean onItemLongClicked(AiConversationBean item, HistoryViewHolder holder, View v) {
            if (deleteClickListener != null) {
                deleteClickListener.onDelete(item, holder.getAdapterPosition());
            }
            // Returning true consumes the long press so no click follows.
            return true;
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }

        public static class HistoryViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView snippetView;
            public CardView posterCard;
            public ImageView posterView;

            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_history_title);
                snippetView = itemView.findViewById(R.id.tv_history_snippet);
                posterCard = itemView.findViewById(R.id.card_history_poster);
                posterView = itemView.findViewById(R.id.iv_history_poster);
            }
        }

        public interface OnItemClickListener {
            void onItemClick(AiConversationBean conversation);
        }

        public interface OnDeleteClickListener {
            void onDelete(AiConversationBean conversation, int position);
        }
    }
}
