/*
 * Runs a chat screen that continues an AI search. It seeds the list with the original query and
 * answer carried in the launching Intent, syncs with the server conversation, and lets the user
 * ask follow-ups. handleIntent resets all state and calls loadCapabilities and loadInitialData,
 * which lead to createConversation or loadConversation and then loadMessages; applyHistoryMessages
 * merges that result into the shared messages list. Sending appends a user message and a thinking
 * placeholder, posts the text, then polls the returned task on the main-thread handler until it
 * completes, fails or runs out of attempts. MessageAdapter renders the same list, typing unseen
 * assistant replies out gradually and showing film cards or a film-request card that opens
 * RequestMovieDialog through the activity.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.RetrofitManager;
import app.session.TagStyler;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.AiCapabilities;
import cn.zentetra.vod.bean.AiConversationBean;
import cn.zentetra.vod.bean.AiConversationMessageBean;
import cn.zentetra.vod.bean.AiConversationSendResult;
import cn.zentetra.vod.bean.AiTaskBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.PlayActivity;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.VodApi;

import app.ui.MarkdownSpans;
import app.ui.RequestMovieDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls run on the io scheduler and deliver on the main thread, so messages, the id fields
 * and the adapter are touched only from the main thread. Subscriptions go into disposables and
 * delayed tasks into handler, so both can be dropped together on reset or destroy.
 */
public class AiConversationActivity extends AppCompatActivity {

    /**
     * Intent keys read by handleIntent. At least one of search id, conversation id or keyword must
     * be non-empty, or onCreate closes the screen.
     */
    public static final String EXTRA_SEARCH_ID = "searchId";
    public static final String EXTRA_CONVERSATION_ID = "conversationId";
    public static final String EXTRA_KEYWORD = "keyword";
    public static final String EXTRA_INITIAL_ANSWER = "initialAnswer";
    public static final String EXTRA_INITIAL_FILMS = "initialFilms";
    public static final String EXTRA_NOT_IN_CATALOG = "notInCatalog";
    public static final String EXTRA_RECOGNIZED_TITLE = "recognizedTitle";
    public static final String EXTRA_FROM_HISTORY = "fromHistory";

    public final VodApi apiService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
    public final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public RecyclerView recyclerView;
    public FrameLayout scrollToBottomButton;
    public EditText messageInput;
    public ImageView sendButton;
    public ImageView avatarView;
    public TextView nameView;

    /**
     * Shared with the adapter by reference, so each change here must be followed by a notify call
     * before the RecyclerView lays out again.
     */
    public final List<ChatMessage> messages = new ArrayList<>();
    public MessageAdapter adapter;

    /**
     * handleIntent turns null extras into empty strings, so the TextUtils.isEmpty checks below
     * treat a missing extra and an empty one alike.
     */
    public String searchId = "";
    public String conversationId = "";
    public String keyword = "";
    public String initialAnswer = "";
    /**
     * Films shown under the seed answer. It is null when the extra is absent or cannot be read.
     */
    public ArrayList<VodBean> initialFilms = null;
    public boolean notInCatalog = false;
    public String recognizedTitle = "";
    public boolean fromHistory = false;

    /**
     * Set while createConversation is in flight so that a second call returns early. It is cleared
     * on success, on error and by handleIntent.
     */
    public boolean conversationLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar styling is applied before the layout is inflated.
        applyStatusBarStyle();
        setContentView(R.layout.activity_ai_conversation);
        // Views and the adapter must exist before handleIntent runs, because it clears the input
        // field and addInitialMessages notifies the adapter and scrolls.
        bindViews();
        // A false result means the Intent had no search id, conversation id or keyword, so there
        // is nothing to show.
        if (!handleIntent(getIntent())) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied so that a day/night switch updates the bar colours and icon tint.
        applyStatusBarStyle();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the new extras. Unlike onCreate, a false result
        // from handleIntent does not close the screen here.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Pending scroll, poll and reload callbacks are removed and every request is disposed, so
        // no callback reaches the views after destruction.
        handler.removeCallbacksAndMessages(null);
        disposables.dispose();
        super.onDestroy();
    }

    public final boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        // clear, unlike dispose, cancels the previous conversation's requests but keeps the
        // composite usable for the new ones. The handler is emptied for the same reason, so old
        // task polls stop.
        disposables.clear();
        conversationLoading = false;
        handler.removeCallbacksAndMessages(null);
        searchId = intent.getStringExtra(EXTRA_SEARCH_ID);
        if (searchId == null) searchId = "";
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        if (conversationId == null) conversationId = "";
        keyword = intent.getStringExtra(EXTRA_KEYWORD);
        if (keyword == null) keyword = "";
        initialAnswer = intent.getStringExtra(EXTRA_INITIAL_ANSWER);
        if (initialAnswer == null) initialAnswer = "";
        notInCatalog = intent.getBooleanExtra(EXTRA_NOT_IN_CATALOG, false);
        recognizedTitle = intent.getStringExtra(EXTRA_RECOGNIZED_TITLE);
        if (recognizedTitle == null) recognizedTitle = "";
        fromHistory = intent.getBooleanExtra(EXTRA_FROM_HISTORY, false);
        try {
            // Any exception while reading the parcelable list is treated as having no seed films.
            initialFilms = intent.getParcelableArrayListExtra(EXTRA_INITIAL_FILMS);
        } catch (Exception e) {
            initialFilms = null;
        }
        // Without any of the three values there is neither a seed to show nor a conversation to
        // load.
        if (TextUtils.isEmpty(searchId) && TextUtils.isEmpty(conversationId) && TextUtils.isEmpty(keyword)) {
            return false;
        }
        if (messageInput != null) {
            messageInput.setText("");
        }
        // The list is rebuilt from scratch: seed messages first, then capabilities and server data
        // arrive asynchronously.
        messages.clear();
        addInitialMessages();
        loadCapabilities();
        loadInitialData();
        return true;
    }

    public final void bindViews() {
        View backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back);
        if (backButton != null) {
            backButton.setOnClickListener(this::onBackClick);
        }
        avatarView = findViewById(R.id.iv_ai_avatar);
        nameView = findViewById(R.id.tv_ai_name);
        if (nameView != null) {
            nameView.setText("Ai");
        }
        View moreButton = findViewById(R.id.iv_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this::onMoreClick);
        }
        recyclerView = findViewById(R.id.rv_messages);
        scrollToBottomButton = findViewById(R.id.fl_scroll_to_bottom);
        messageInput = findViewById(R.id.et_message_input);
        sendButton = findViewById(R.id.iv_send);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Items fill from the top. Reaching the end is done explicitly through scrollToBottom.
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(this, messages);
        recyclerView.setAdapter(adapter);
        // Shrinking of the list's height is caught here so that the newest message stays in view.
        recyclerView.addOnLayoutChangeListener(this::onLayoutChange);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is true while content remains below the viewport, so the
                // jump button shows only when the user is away from the end.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                if (scrollToBottomButton != null) {
                    scrollToBottomButton.setVisibility(canScrollDown ? View.VISIBLE : View.GONE);
                }
            }
        });
        if (scrollToBottomButton != null) {
            scrollToBottomButton.setOnClickListener(this::onScrollButtonClick);
        }
        if (messageInput != null) {
            messageInput.setOnClickListener(this::onInputClick);
            messageInput.setOnFocusChangeListener(this::onInputFocusChange);
            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input keeps send disabled, matching the trim in sendMessage.
                    // The IME send action still reaches sendMessage, which rejects empty text on
                    // its own.
                    boolean hasText = s != null && s.toString().trim().length() > 0;
                    if (sendButton != null) sendButton.setEnabled(hasText);
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            messageInput.setOnEditorActionListener(this::onEditorAction);
        }
        if (sendButton != null) {
            sendButton.setOnClickListener(this::onSendClick);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onMoreClick(View view) {
        Intent intent = new Intent(this, AiConversationHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void onLayoutChange(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The bottom edge moved up, meaning the list became shorter. Scrolling keeps the last
        // message visible.
        if (bottom < oldBottom) {
            scrollToBottomWithDelays();
        }
    }

    public final void scrollToBottomWithDelays() {
        if (recyclerView == null || messages == null || messages.isEmpty()) return;
        // Three scrolls run, at once and after 80 ms and 200 ms, so the list still ends at the
        // last item if its layout changes again shortly after the first scroll.
        recyclerView.post(() -> {
            scrollToBottom(false);
        });
        recyclerView.postDelayed(() -> {
            scrollToBottom(false);
        }, 80);
        recyclerView.postDelayed(() -> {
            scrollToBottom(false);
        }, 200);
    }

    private void onScrollButtonClick(View view) {
        scrollToBottom(true);
    }

    private void onInputClick(View view) {
        scrollToBottomWithDelays();
    }

    private void onInputFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            scrollToBottomWithDelays();
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action is consumed. Other actions return false so that their default
        // handling runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMessage();
            return true;
        }
        return false;
    }

    private void onSendClick(View view) {
        sendMessage();
    }

    public final void applyStatusBarStyle() {
        int nightMask = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Dark status-bar icons are used unless night mode is on. The flag is set through BarUtils
        // and also on the decor view directly, so it matches lightStatusBar in both directions.
        boolean lightStatusBar = nightMask != Configuration.UI_MODE_NIGHT_YES;
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_ai_header_bg));
        BarUtils.setStatusBarLightMode(this, lightStatusBar);
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        // The window colours are also set directly, after the BarUtils calls.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_ai_header_bg));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_system_bar));
    }

    public final void addInitialMessages() {
        if (!TextUtils.isEmpty(keyword)) {
            messages.add(ChatMessage.user(keyword));
        }
        if (!TextUtils.isEmpty(initialAnswer)) {
            ChatMessage assistant = ChatMessage.assistant(initialAnswer, true);
            // A catalog miss comes either from the Intent flag or from isNotInCatalog's text
            // checks. When it holds, the films are dropped so that the request card shows instead.
            boolean catalogMiss = notInCatalog || isNotInCatalog(initialAnswer, keyword);
            // An explicit recognized title wins. Otherwise one is extracted from the answer and
            // query.
            String title = !TextUtils.isEmpty(recognizedTitle) ? recognizedTitle
                    : extractRecognizedTitle(initialAnswer, keyword);
            assistant.notInCatalog = catalogMiss;
            assistant.recognizedTitle = title;
            if (catalogMiss) {
                assistant.films = null;
            } else if (initialFilms != null && !initialFilms.isEmpty()) {
                // The films are copied, so later edits to this message's list leave initialFilms
                // unchanged.
                assistant.films = new ArrayList<>(initialFilms);
            }
            messages.add(assistant);
        }
        // adapter is null only if this runs before bindViews.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom(false);
        }
    }

    /**
     * Text check: returns true when the query contains the 求片 marker anywhere; otherwise returns
     * true when the answer contains any listed phrase. An empty answer with no marker gives false.
     */
    public static boolean isNotInCatalog(String answer, String userQuery) {
        if (!TextUtils.isEmpty(userQuery)) {
            String trimmed = userQuery.trim();
            if (trimmed.startsWith("求片") || trimmed.contains("求片")) {
                return true;
            }
        }
        if (TextUtils.isEmpty(answer)) return false;
        String text = answer.toLowerCase();
        return (text.contains("未收录") || text.contains("没有检索到")
                || text.contains("没有找到") || text.contains("暂未收录")
                || text.contains("未找到") || text.contains("无法确认是否收录")
                || text.contains("无法确认本站是否收录")
                || text.contains("没有找到与") || text.contains("候选里只有")
                || text.contains("只有《"));
    }

    public final void loadCapabilities() {
        // Failures are dropped by ignoreError, leaving the default name, hint and avatar in place.
        disposables.add(apiService.getAiCapabilities()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::applyCapabilities, AiConversationActivity::ignoreError));
    }

    private void applyCapabilities(BaseResult<AiCapabilities> result) throws Exception {
        // Each chat UI field is applied only when non-empty, so a partial config overrides only
        // those parts.
        if (result == null || result.getData() == null) return;
        AiCapabilities.ChatUi chatUi = result.getData().chatUi;
        if (chatUi == null) return;
        if (nameView != null && !TextUtils.isEmpty(chatUi.nickname)) {
            nameView.setText(chatUi.nickname);
        }
        if (messageInput != null && !TextUtils.isEmpty(chatUi.inputPlaceholder)) {
            messageInput.setHint(chatUi.inputPlaceholder);
        }
        if (avatarView != null) {
            if (!TextUtils.isEmpty(chatUi.avatarUrl)) {
                // The avatar is circle-cropped, and the bundled drawable shows both while loading
                // and on failure.
                Glide.with(this)
                        .load(chatUi.avatarUrl)
                        .circleCrop()
                        .placeholder(R.drawable.bg_ai_assistant_avatar)
                        .error(R.drawable.bg_ai_assistant_avatar)
                        .into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.bg_ai_assistant_avatar);
            }
        }
    }

    public final void loadInitialData() {
        // An existing conversation id wins. With only a search id, a new conversation is created.
        // With only a keyword, no request is made and just the seed messages show.
        if (!TextUtils.isEmpty(conversationId)) {
            loadConversation();
        } else if (!TextUtils.isEmpty(searchId)) {
            createConversation();
        }
    }

    public final void createConversation() {
        if (conversationLoading) return;
        conversationLoading = true;
        Map<String, String> body = new HashMap<>();
        body.put("searchId", searchId);
        // The server builds the conversation from the search id. onConversationLoaded then stores
        // its id and loads the messages.
        disposables.add(apiService.createAiConversation(body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onConversationLoaded, this::onConversationLoadError));
    }

    public final void loadConversation() {
        if (TextUtils.isEmpty(conversationId)) return;
        // When the Intent already carried both the seed query and the seed answer, the
        // conversation record is not fetched and the history loads straight away.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(initialAnswer)) {
            loadMessages();
            return;
        }
        disposables.add(apiService.getAiConversation(conversationId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onConversationFetched, this::onConversationFetchError));
    }

    private void onConversationFetched(BaseResult<AiConversationBean> result) throws Exception {
        // The fetched record can only turn notInCatalog on, never off. Its recognized title
        // replaces the current one only when non-empty.
        if (result.isSuccess() && result.getData() != null) {
            AiConversationBean chat = result.getData();
            if (chat.notInCatalog) {
                notInCatalog = true;
                if (!TextUtils.isEmpty(chat.recognizedTitle)) {
                    recognizedTitle = chat.recognizedTitle;
                }
            }
            // applySeedMessages fills in the seed query and answer only where they are still
            // empty.
            applySeedMessages(chat.keyword, chat.seedAnswer, chat.films);
        }
        // Messages load whether or not the fetch succeeded; the error handler below does the same.
        loadMessages();
    }

    private void onConversationFetchError(Throwable throwable) throws Exception {
        loadMessages();
    }

    private void onConversationLoaded(BaseResult<AiConversationBean> result) throws Exception {
        conversationLoading = false;
        if (result.isSuccess() && result.getData() != null) {
            AiConversationBean chat = result.getData();
            // A null id becomes empty, in which case loadMessages returns without making a
            // request.
            conversationId = chat.id != null ? chat.id : "";
            applySeedMessages(chat.keyword, chat.seedAnswer, chat.films);
            loadMessages();
        }
    }

    private void onConversationLoadError(Throwable throwable) throws Exception {
        // Only the guard is reset. The seed messages stay, and a later send tries creating the
        // conversation again.
        conversationLoading = false;
    }

    public final void loadMessages() {
        if (TextUtils.isEmpty(conversationId)) return;
        // Failures are dropped and the current list stays. On success, applyHistoryMessages
        // replaces the list.
        disposables.add(apiService.getAiMessages(conversationId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, AiConversationActivity::ignoreMessagesError));
    }

    private void onMessagesLoaded(BaseResult<List<AiConversationMessageBean>> result) throws Exception {
        if (result.isSuccess() && result.getData() != null) {
            applyHistoryMessages(result.getData());
        }
    }

    public final void applyHistoryMessages(List<AiConversationMessageBean> historyMessages) {
        // An empty or missing history leaves the list untouched, so a failed or empty load never
        // wipes the seed messages.
        if (historyMessages == null || historyMessages.isEmpty()) return;
        // The seed query and seed answer are rebuilt first, by the same rules as
        // addInitialMessages, and the server history is appended after them.
        List<ChatMessage> rebuilt = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            rebuilt.add(ChatMessage.user(keyword));
        }
        if (!TextUtils.isEmpty(initialAnswer)) {
            ChatMessage seedAssistant = ChatMessage.assistant(initialAnswer, true);
            boolean catalogMiss = notInCatalog || isNotInCatalog(initialAnswer, keyword);
            String title = !TextUtils.isEmpty(recognizedTitle) ? recognizedTitle
                    : extractRecognizedTitle(initialAnswer, keyword);
            seedAssistant.notInCatalog = catalogMiss;
            seedAssistant.recognizedTitle = title;
            if (catalogMiss) {
                seedAssistant.films = null;
            } else if (initialFilms != null && !initialFilms.isEmpty()) {
                seedAssistant.films = new ArrayList<>(initialFilms);
            }
            rebuilt.add(seedAssistant);
        }

        // Before the list is cleared, each local assistant message is indexed by its raw and
        // cleaned content. A server copy of the same reply then keeps its typing progress, films
        // and catalog flags.
        Map<String, ChatMessage> typedAssistantMap = new HashMap<>();
        ChatMessage fallbackAssistant = null;
        for (ChatMessage m : messages) {
            if (m.type == ChatMessage.TYPE_ASSISTANT && !TextUtils.isEmpty(m.content)) {
                typedAssistantMap.put(m.content, m);
                String cleaned = extractAnswerText(m.content);
                if (!cleaned.equals(m.content)) {
                    typedAssistantMap.put(cleaned, m);
                }
                // The last assistant message whose typing has not finished, such as a
                // just-answered placeholder, becomes the match for any server reply whose text
                // matches nothing.
                if (!m.streamed) fallbackAssistant = m;
            }
        }

        messages.clear();
        messages.addAll(rebuilt);
        // Holds the latest user text before each assistant reply; the catalog checks for that
        // reply use it.
        String userQueryContext = "";
        for (AiConversationMessageBean dto : historyMessages) {
            if (dto == null || TextUtils.isEmpty(dto.content)) continue;
            String cleanedContent = extractAnswerText(dto.content);
            // Films come from the DTO when present. Otherwise they come from a films array inside
            // a JSON content string.
            List<VodBean> parsedFilms = dto.films != null && !dto.films.isEmpty() ? dto.films : parseFilms(dto.content);
            // The server's copy of the seed query is skipped while only seed rows exist (size at
            // most two), but it still becomes the query context.
            if ("user".equals(dto.role) && (dto.content.equals(keyword) || cleanedContent.equals(keyword)) && messages.size() <= 2) {
                userQueryContext = cleanedContent;
                continue;
            }
            // The server's copy of the seed answer is skipped too. If the seed reply sits at index
            // 1, it gains the server's films unless it is a catalog miss.
            if ("assistant".equals(dto.role) && (dto.content.equals(initialAnswer) || cleanedContent.equals(initialAnswer)) && messages.size() <= 2) {
                if (messages.size() == 2) {
                    ChatMessage existing = messages.get(1);
                    if (existing.notInCatalog) {
                        existing.films = null;
                    } else if (parsedFilms != null && !parsedFilms.isEmpty()) {
                        existing.films = parsedFilms;
                    }
                }
                continue;
            }
            ChatMessage chat;
            if ("assistant".equals(dto.role)) {
                ChatMessage matched = typedAssistantMap.get(cleanedContent);
                if (matched == null) matched = typedAssistantMap.get(dto.content);
                if (matched == null && fallbackAssistant != null) matched = fallbackAssistant;
                // An unmatched reply is created as streamed, so it renders at once with no typing.
                // A matched one copies the local streamed state and typedLength, so typing resumes
                // where it stopped.
                chat = ChatMessage.assistant(cleanedContent, matched != null ? matched.streamed : true);
                if (matched != null) {
                    chat.typedLength = matched.typedLength;
                    // Local films are used only when the server supplied none.
                    if (parsedFilms == null || parsedFilms.isEmpty()) {
                        if (matched.films != null && !matched.films.isEmpty()) parsedFilms = matched.films;
                    }
                }
                boolean catalogMiss = dto.notInCatalog;
                String title = dto.recognizedTitle;
                // A local catalog miss overrides the server flag, and a non-empty local title
                // replaces the server's title.
                if (matched != null && matched.notInCatalog) {
                    catalogMiss = true;
                    if (!TextUtils.isEmpty(matched.recognizedTitle)) title = matched.recognizedTitle;
                }
                // With no flag from either side, the text checks decide, using the preceding user
                // message.
                if (!catalogMiss) catalogMiss = isNotInCatalog(cleanedContent, userQueryContext);
                if (catalogMiss && TextUtils.isEmpty(title)) title = extractRecognizedTitle(cleanedContent, userQueryContext);
                chat.notInCatalog = catalogMiss;
                chat.recognizedTitle = title;
                if (catalogMiss) {
                    chat.films = null;
                } else {
                    chat.films = parsedFilms;
                }
                // Replies the server still lists as queued or running show the thinking dots.
                chat.thinking = "queued".equals(dto.status) || "running".equals(dto.status);
            } else {
                chat = ChatMessage.user(cleanedContent);
                userQueryContext = cleanedContent;
            }
            messages.add(chat);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Any history update ends with a smooth scroll to the newest row.
            scrollToBottom(true);
        }
    }

    private void retryLoadMessages() {
        loadMessages();
    }

    public final void sendMessage() {
        if (messageInput == null) return;
        String content = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) return;
        // The field is cleared at once; the text lives on in the user message and the placeholder.
        messageInput.setText("");
        messages.add(ChatMessage.user(content));
        ChatMessage placeholder = ChatMessage.thinkingPlaceholder();
        // Kept on the placeholder so that the catalog checks in onTaskPolled can use the question
        // it answers.
        placeholder.userQuery = content;
        messages.add(placeholder);
        adapter.notifyDataSetChanged();
        scrollToBottom(true);
        // Without a conversation id, one is first created from the search id, and the send
        // continues in onConversationCreated. With neither id, the placeholder shows a failure
        // text at once.
        if (TextUtils.isEmpty(conversationId)) {
            if (!TextUtils.isEmpty(searchId)) {
                Map<String, String> body = new HashMap<>();
                body.put("searchId", searchId);
                disposables.add(apiService.createAiConversation(body)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> onConversationCreated(content, placeholder, result),
                                throwable -> onConversationCreateError(placeholder, throwable)));
                return;
            }
            markPlaceholderFailed(placeholder, "对话未就绪");
            return;
        }
        sendToConversation(content, placeholder);
    }

    public final void sendToConversation(String content, ChatMessage placeholder) {
        Map<String, String> body = new HashMap<>();
        body.put("content", content);
        // Each send carries a fresh random requestId.
        body.put("requestId", UUID.randomUUID().toString());
        disposables.add(apiService.sendAiMessage(conversationId, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onMessageSent(placeholder, result),
                        throwable -> onMessageSendError(placeholder, throwable)));
    }

    private void onConversationCreated(String content, ChatMessage placeholder,
                                       BaseResult<AiConversationBean> result) throws Exception {
        if (result.isSuccess() && result.getData() != null) {
            // The new id is stored before sending, so later sends skip the creation step.
            conversationId = result.getData().id;
            sendToConversation(content, placeholder);
        } else {
            markPlaceholderFailed(placeholder, "创建对话失败");
        }
    }

    private void onConversationCreateError(ChatMessage placeholder, Throwable throwable) throws Exception {
        markPlaceholderFailed(placeholder, "网络连接异常");
    }

    private void onMessageSent(ChatMessage placeholder, BaseResult<AiConversationSendResult> result) throws Exception {
        if (result.isSuccess() && result.getData() != null && result.getData().task != null) {
            // Polling starts at attempt 0 with the task id the server returned.
            scheduleTaskPoll(result.getData().task.id, placeholder, 0);
        } else {
            markPlaceholderFailed(placeholder, "AI 暂时无法回答，请重试");
        }
    }

    private void onMessageSendError(ChatMessage placeholder, Throwable throwable) throws Exception {
        markPlaceholderFailed(placeholder, "网络异常，发送失败");
    }

    public final void markPlaceholderFailed(ChatMessage placeholder, String text) {
        // With thinking false and streamed still false, the adapter types the failure text out
        // like a reply.
        placeholder.thinking = false;
        placeholder.content = text;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public final void scheduleTaskPoll(String taskId, ChatMessage placeholder, int attempt) {
        // Polling stops at 60 attempts, or once the activity is finishing, and the stored history
        // loads instead. Attempts 0 to 2 wait 600 ms and attempts 3 to 59 wait 1100 ms, so about
        // 3×0.6 + 57×1.1 = 64.5 s pass before giving up.
        if (isFinishing() || attempt >= 60) {
            loadMessages();
            return;
        }
        long delay = attempt < 3 ? 600 : 1100;
        // Posted on the activity handler, so handleIntent and onDestroy cancel any pending poll.
        handler.postDelayed(() -> pollTask(taskId, placeholder, attempt), delay);
    }

    private void pollTask(String taskId, ChatMessage placeholder, int attempt) {
        if (isFinishing()) return;
        disposables.add(apiService.getAiTask(taskId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onTaskPolled(placeholder, taskId, attempt, result),
                        throwable -> onTaskPollError(taskId, placeholder, attempt, throwable)));
    }

    private void onTaskPolled(ChatMessage placeholder, String taskId, int attempt, BaseResult<AiTaskBean> result) throws Exception {
        // An unsuccessful or empty response counts as an attempt, and polling continues.
        if (!result.isSuccess() || result.getData() == null) {
            scheduleTaskPoll(taskId, placeholder, attempt + 1);
            return;
        }
        String status = result.getData().status;
        if ("completed".equals(status)) {
            if (result.getData() != null && !TextUtils.isEmpty(result.getData().result)) {
                try {
                    // The result is a JSON string whose answer may itself be wrapped in JSON.
                    // extractAnswerText unwraps it and strips id markers.
                    JSONObject taskResult = new JSONObject(result.getData().result);
                    String answerText = extractAnswerText(taskResult.optString("answer"));
                    if (!TextUtils.isEmpty(answerText)) {
                        placeholder.thinking = false;
                        placeholder.content = answerText;
                        // Setting streamed to false and typedLength to 0 makes the adapter type
                        // the answer from its first character.
                        placeholder.streamed = false;
                        placeholder.typedLength = 0;
                        boolean catalogMiss = taskResult.optBoolean("notInCatalog", false);
                        String title = taskResult.optString("recognizedTitle", "");
                        // The server flag comes first. Otherwise the text checks decide, using the
                        // question stored on the placeholder.
                        if (!catalogMiss) catalogMiss = isNotInCatalog(answerText, placeholder.userQuery);
                        if (catalogMiss && TextUtils.isEmpty(title)) title = extractRecognizedTitle(answerText, placeholder.userQuery);
                        placeholder.notInCatalog = catalogMiss;
                        placeholder.recognizedTitle = title;
                        if (catalogMiss) {
                            placeholder.films = null;
                        } else {
                            JSONArray filmsJson = taskResult.optJSONArray("films");
                            if (filmsJson != null && filmsJson.length() > 0) {
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<VodBean>>() {}.getType();
                                placeholder.films = gson.fromJson(filmsJson.toString(), type);
                            }
                        }
                        if (adapter != null) {
                            // Only the placeholder's row is rebound, so typing in other rows is
                            // not restarted. If the placeholder has left the list, everything is
                            // refreshed.
                            int pos = messages.indexOf(placeholder);
                            if (pos >= 0) adapter.notifyItemChanged(pos);
                            else adapter.notifyDataSetChanged();
                        }
                        scrollToBottom(true);
                    }
                } catch (Exception e) { /* ignore, fall back to loadMessages */ }
            }
            // Whether or not the answer parsed, the stored history reloads 2.5 s later.
            // applyHistoryMessages then matches this placeholder by content or as the fallback, so
            // its typing continues.
            handler.postDelayed(this::retryLoadMessages, 2500);
            return;
        }
        if ("failed".equals(status)) {
            // Default failure text, replaced by a specific text for each of the three known error
            // codes.
            String fallback = "AI 暂时无法生成回答，请稍后重试。";
            if (result.getData() != null && result.getData().errorCode != null) {
                String ec = result.getData().errorCode;
                if ("quota_exceeded".equals(ec)) {
                    fallback = "AI 服务配额不足，暂时无法生成回答，请稍后再试。";
                } else if ("safety_blocked".equals(ec)) {
                    fallback = "提问内容包含敏感信息，暂时无法生成回答。";
                } else if ("model_not_configured".equals(ec)) {
                    fallback = "AI 助手未开启或模型未就绪，请稍后再试。";
                }
            }
            markPlaceholderFailed(placeholder, fallback);
            return;
        }
        // Any other status, such as queued or running, schedules the next attempt.
        scheduleTaskPoll(taskId, placeholder, attempt + 1);
    }

    private void onTaskPollError(String taskId, ChatMessage placeholder, int attempt, Throwable throwable) throws Exception {
        // Request errors also count as attempts, so a lasting outage ends at the attempt cap.
        scheduleTaskPoll(taskId, placeholder, attempt + 1);
    }

    /**
     * Errors from these optional requests are dropped and the current UI stays as it is.
     */
    public static void ignoreError(Throwable throwable) throws Exception {}
    public static void ignoreMessagesError(Throwable throwable) throws Exception {}

    /**
     * One chat row. For assistant rows, streamed means fully shown and typedLength counts the
     * characters typed so far. A row with streamed false is typed out from typedLength by the
     * adapter, which sets streamed to true when done.
     */
    public static class ChatMessage {
        public static final int TYPE_USER = 1;
        public static final int TYPE_ASSISTANT = 2;

        public final int type;
        public String content;
        public boolean thinking;
        public boolean streamed;
        public int typedLength;
        public boolean notInCatalog;
        public String recognizedTitle;
        public List<VodBean> films;
        public String userQuery;

        public ChatMessage(int type, String content, boolean thinking, boolean streamed) {
            this.type = type;
            // Null content becomes empty, so later length and equals calls need no null check.
            this.content = content == null ? "" : content;
            this.thinking = thinking;
            this.streamed = streamed;
            // A row created as streamed counts as already fully typed.
            this.typedLength = streamed ? this.content.length() : 0;
        }

        public static ChatMessage user(String content) {
            return new ChatMessage(TYPE_USER, content, false, true);
        }

        public static ChatMessage assistant(String content, boolean streamed) {
            return new ChatMessage(TYPE_ASSISTANT, content, false, streamed);
        }

        public static ChatMessage streamedAssistant(String content) {
            return new ChatMessage(TYPE_ASSISTANT, content, false, true);
        }

        public static ChatMessage thinkingPlaceholder() {
            // Empty, thinking and not streamed: the adapter shows dots until content is filled in,
            // then types that content out.
            return new ChatMessage(TYPE_ASSISTANT, "", true, false);
        }
    }

    /**
     * Holds the activity's list by reference rather than as a copy, so the activity's notify calls
     * are what keep the rows in step.
     */
    public static class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final Context context;
        public final List<ChatMessage> messages;

        public MessageAdapter(Context context, List<ChatMessage> messages) {
            this.context = context;
            this.messages = messages;
        }

        @Override
        public int getItemViewType(int position) {
            // The message type constant doubles as the view type. User rows get the user layout
            // and all other rows get the assistant layout.
            return messages.get(position).type;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (viewType == ChatMessage.TYPE_USER) {
                View view = inflater.inflate(R.layout.item_ai_conversation_user, parent, false);
                return new UserViewHolder(view);
            }
            View view = inflater.inflate(R.layout.item_ai_conversation_assistant, parent, false);
            return new AssistantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChatMessage message = messages.get(position);
            if (holder instanceof UserViewHolder) {
                ((UserViewHolder) holder).contentView.setText(message.content);
                return;
            }
            if (holder instanceof AssistantViewHolder) {
                AssistantViewHolder assistantHolder = (AssistantViewHolder) holder;
                // Any typing run for the holder's previous message is stopped before the holder is
                // reused.
                assistantHolder.cancelTyping();
                assistantHolder.boundMessage = message;
                if (message.thinking) {
                    assistantHolder.thinkingView.setVisibility(View.VISIBLE);
                    assistantHolder.dotsView.setVisibility(View.VISIBLE);
                    assistantHolder.dotsView.startAnimation();
                    assistantHolder.contentView.setVisibility(View.GONE);
                    if (assistantHolder.notCatalogCard != null) assistantHolder.notCatalogCard.setVisibility(View.GONE);
                    assistantHolder.filmsContainer.setVisibility(View.GONE);
                } else {
                    assistantHolder.thinkingView.setVisibility(View.GONE);
                    assistantHolder.dotsView.stopAnimation();
                    assistantHolder.dotsView.setVisibility(View.GONE);
                    assistantHolder.contentView.setVisibility(View.VISIBLE);
                    // A reply not yet fully typed hides its card and films until typeText
                    // finishes, then binds them.
                    if (!message.streamed) {
                        if (assistantHolder.notCatalogCard != null) assistantHolder.notCatalogCard.setVisibility(View.GONE);
                        assistantHolder.filmsContainer.setVisibility(View.GONE);
                        typeText(assistantHolder, message, () -> bindMessage(assistantHolder, message));
                    } else {
                        // A fully shown reply is rendered as final markdown at once, with
                        // clickable links.
                        assistantHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                        assistantHolder.contentView.setText(MarkdownSpans.render(context, message.content, false));
                        bindNotCatalogCard(assistantHolder, message);
                        bindFilms(assistantHolder, message);
                    }
                }
            }
        }

        private void bindMessage(AssistantViewHolder holder, ChatMessage message) {
            bindNotCatalogCard(holder, message);
            bindFilms(holder, message);
        }

        public final void bindNotCatalogCard(AssistantViewHolder holder, ChatMessage message) {
            // The card is optional in the layout; without it there is nothing to bind.
            if (holder.notCatalogCard == null) return;
            if (!message.notInCatalog) {
                holder.notCatalogCard.setVisibility(View.GONE);
                // Listeners are cleared while the card is hidden, so a recycled row does not keep
                // a previous message's title in its click handler.
                holder.notCatalogCard.setOnClickListener(null);
                if (holder.requestButton != null) holder.requestButton.setOnClickListener(null);
                return;
            }
            holder.notCatalogCard.setVisibility(View.VISIBLE);
            String displayTitle = !TextUtils.isEmpty(message.recognizedTitle) ? message.recognizedTitle : "";
            if (holder.notCatalogTitle != null) {
                if (!TextUtils.isEmpty(displayTitle)) {
                    holder.notCatalogTitle.setText("想看《" + displayTitle + "》？");
                } else {
                    holder.notCatalogTitle.setText("想看这部影片？");
                }
            }
            if (holder.notCatalogHint != null) {
                holder.notCatalogHint.setText("提交求片，小编尽快安排上架");
            }
            // One listener serves both the whole card and its button. An empty title makes
            // showRequestMovieDialog fall back to other names.
            View.OnClickListener requestClick = v -> onRequestClick(displayTitle, v);
            holder.notCatalogCard.setOnClickListener(requestClick);
            if (holder.requestButton != null) {
                holder.requestButton.setOnClickListener(requestClick);
            }
        }

        public final void bindFilms(AssistantViewHolder holder, ChatMessage message) {
            if (message.films == null || message.films.isEmpty()) {
                holder.filmsContainer.setVisibility(View.GONE);
            } else {
                holder.filmsContainer.setVisibility(View.VISIBLE);
                holder.showFilms(message.films);
            }
        }

        private void onRequestClick(String movieName, View view) {
            // A dialog is shown only when the adapter is hosted by this activity; in any other
            // context the click does nothing.
            if (context instanceof AiConversationActivity) {
                ((AiConversationActivity) context).showRequestMovieDialog(movieName);
            }
        }

        public final void typeText(AssistantViewHolder holder, ChatMessage message, Runnable onTypingDone) {
            holder.cancelTyping();
            String fullText = message.content;
            // Empty content counts as fully typed at once, so the card and films bind immediately.
            if (TextUtils.isEmpty(fullText)) {
                holder.contentView.setText("");
                message.streamed = true;
                message.typedLength = 0;
                if (onTypingDone != null) onTypingDone.run();
                return;
            }
            Context ctx = holder.itemView.getContext();
            int total = fullText.length();
            // 长回答用更大的步长 + 更短的间隔，保证整段逐字打印完不超过几秒。
            final int shortThreshold = 60;
            final int maxStepPerTick = 100;
            // Worked numbers: 40 chars type at 1 per 25 ms, about 1 s. 250 chars type at 2 per 18
            // ms, about 2.3 s. 5000 chars type at 50 per 18 ms, about 1.8 s. Above 60 chars the
            // tick count stays under 200.
            int step = total <= shortThreshold ? 1 : Math.max(1, total / maxStepPerTick);
            long interval = total <= shortThreshold ? 25 : 18;
            // 接着已打印的位置继续，允许随滑动回收 / 重绑。
            final int[] idx = new int[]{Math.min(total, Math.max(0, message.typedLength))};
            holder.boundMessage = message;
            holder.typingRunnable = new Runnable() {
                @Override
                public void run() {
                    // 被回收复用（绑定了别的消息）时，停止动画。
                    if (holder.boundMessage != message) return;
                    // On completion, the full text is rendered with the partial flag false, links
                    // become clickable, and onTypingDone binds the card and films.
                    if (idx[0] >= total) {
                        holder.typingRunnable = null;
                        message.typedLength = total;
                        message.streamed = true;
                        holder.contentView.setText(MarkdownSpans.render(ctx, fullText, false));
                        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                        if (onTypingDone != null) onTypingDone.run();
                        if (ctx instanceof AiConversationActivity) {
                            ((AiConversationActivity) ctx).scrollToBottom(true);
                        }
                        return;
                    }
                    idx[0] = Math.min(total, idx[0] + step);
                    // 别在 surrogate 对中间截断。
                    if (idx[0] < total && Character.isHighSurrogate(fullText.charAt(idx[0] - 1))) {
                        idx[0]++;
                    }
                    // typedLength is saved on every tick, so a rebind after recycling resumes here
                    // instead of restarting.
                    message.typedLength = idx[0];
                    String visible = fullText.substring(0, idx[0]);
                    // In-progress text is rendered with the flag true; the final render above
                    // passes false.
                    CharSequence spanned = MarkdownSpans.render(ctx, visible, true);
                    holder.contentView.setText(spanned);
                    if (ctx instanceof AiConversationActivity) {
                        ((AiConversationActivity) ctx).scrollToBottom(false);
                    }
                    // Posted on the holder's own handler, so cancelTyping removes only this row's
                    // run.
                    holder.handler.postDelayed(this, interval);
                }
            };
            // The first tick runs on the next loop pass rather than inside onBindViewHolder.
            holder.handler.post(holder.typingRunnable);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // 停止离屏打字。
            if (holder instanceof AssistantViewHolder) {
                ((AssistantViewHolder) holder).cancelTyping();
            }
        }

        public static class UserViewHolder extends RecyclerView.ViewHolder {
            public TextView contentView;

            public UserViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.tv_user_content);
            }
        }

        /**
         * Each holder owns its handler and typing state. boundMessage is what the typing loop
         * compares to detect that the holder now shows another message.
         */
        public static class AssistantViewHolder extends RecyclerView.ViewHolder {
            public TextView contentView;
            public LinearLayout thinkingView;
            public AiLoadingDotsView dotsView;
            public LinearLayout notCatalogCard;
            public TextView notCatalogTitle;
            public TextView notCatalogHint;
            public TextView requestButton;
            public LinearLayout filmsContainer;
            public LinearLayout filmsList;
            // 打字动画：可取消，绑定的消息变了就停。
            public Handler handler = new Handler(Looper.getMainLooper());
            public Runnable typingRunnable;
            public ChatMessage boundMessage;

            public AssistantViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.tv_assistant_content);
                thinkingView = itemView.findViewById(R.id.ll_assistant_thinking);
                dotsView = itemView.findViewById(R.id.dots_thinking);
                notCatalogCard = itemView.findViewById(R.id.ll_assistant_not_catalog_card);
                notCatalogTitle = itemView.findViewById(R.id.tv_assistant_not_catalog_title);
                notCatalogHint = itemView.findViewById(R.id.tv_assistant_not_catalog_hint);
                requestButton = itemView.findViewById(R.id.btn_assistant_request_movie);
                filmsContainer = itemView.findViewById(R.id.ll_assistant_films);
                filmsList = itemView.findViewById(R.id.ll_assistant_films_list);
            }

            /**
             * Removes only the pending tick; the message's typedLength already records the
             * progress.
             */
            public void cancelTyping() {
                if (typingRunnable != null) {
                    handler.removeCallbacks(typingRunnable);
                    typingRunnable = null;
                }
            }

            /**
             * Rebuilds the film list from scratch on each bind, inflating one item per film. Null
             * entries are skipped and do not advance the tag position.
             */
            public void showFilms(List<VodBean> films) {
                if (filmsList == null || films == null) return;
                filmsList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                int posIndex = 0;
                for (VodBean film : films) {
                    if (film == null) continue;
                    View view = inflater.inflate(R.layout.item_ai_recommend_movie, filmsList, false);
                    ImageView poster = view.findViewById(R.id.iv_movie_poster);
                    View versionShadow = view.findViewById(R.id.v_movie_poster_shadow);
                    TextView versionTag = view.findViewById(R.id.tv_movie_version);
                    TextView movieTitle = view.findViewById(R.id.tv_movie_title);
                    TextView metaView = view.findViewById(R.id.tv_movie_meta);
                    TextView actorView = view.findViewById(R.id.tv_movie_actor);
                    TextView scoreView = view.findViewById(R.id.tv_movie_score);
                    TextView remarksView = view.findViewById(R.id.tv_movie_remarks);

                    bindVersionTag(versionTag, versionShadow, posIndex++, film);
                    movieTitle.setText(film.getVodName() != null ? film.getVodName() : "");

                    java.util.List<String> meta = new ArrayList<>();
                    if (!TextUtils.isEmpty(film.getVodYear())) meta.add(film.getVodYear());
                    if (!TextUtils.isEmpty(film.getVodArea())) meta.add(film.getVodArea());
                    if (!TextUtils.isEmpty(film.getVodClass())) meta.add(film.getVodClass());
                    // Year, area and class are joined with a middle dot. If all three are missing,
                    // a fixed label shows instead.
                    metaView.setText(meta.isEmpty() ? "精选影片" : TextUtils.join(" · ", meta));

                    String actor = film.getVodActor();
                    if (!TextUtils.isEmpty(actor)) {
                        actorView.setVisibility(View.VISIBLE);
                        // Both ASCII and full-width commas in the actor list become slashes.
                        actorView.setText("主演：" + actor.replace(",", " / ").replace("，", " / "));
                    } else {
                        actorView.setVisibility(View.GONE);
                    }

                    String score = film.getVodScore();
                    // An empty score and the values "0" and "0.0" all count as no score and hide
                    // the view.
                    if (!TextUtils.isEmpty(score) && !"0".equals(score) && !"0.0".equals(score)) {
                        scoreView.setVisibility(View.VISIBLE);
                        scoreView.setText(score);
                    } else {
                        scoreView.setVisibility(View.GONE);
                    }

                    String updateStatus = film.getVodRemarks();
                    if (!TextUtils.isEmpty(updateStatus)) {
                        remarksView.setVisibility(View.VISIBLE);
                        remarksView.setText(updateStatus);
                    } else {
                        remarksView.setVisibility(View.GONE);
                    }

                    String poster_url = film.getVodPic();
                    if (poster != null) {
                        // Glide loads a thumbnail at 15% size first and caches both source and
                        // resized images on disk. The same drawable shows while loading and on
                        // failure.
                        Glide.with(itemView.getContext())
                                .load(poster_url)
                                .thumbnail(0.15f)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.bg_yellow)
                                .error(R.drawable.bg_yellow)
                                .into(poster);
                    }
                    // Tapping a film row opens the player for that film.
                    view.setOnClickListener(v -> openFilm(film, v));
                    filmsList.addView(view);
                }
            }

            /**
             * A custom version label is styled by TagStyler with the item's position and colours.
             * Otherwise the version, or failing that the definition, shows in brown on the custom
             * background; with neither, the tag hides.
             */
            public final void bindVersionTag(TextView versionTag, View versionShadow, int position, VodBean bean) {
                if (versionTag == null || bean == null) return;
                String customVersion = bean.getCustomVersion();
                if (!TextUtils.isEmpty(customVersion)) {
                    versionTag.setBackgroundResource(R.drawable.bg_version_tag_custom);
                    TagStyler.bindTag(
                            versionTag,
                            position,
                            bean.getVersionTagType(),
                            customVersion,
                            bean.getVersionTagColor(),
                            bean.getVersionTagBgColor(),
                            android.graphics.Color.parseColor("#ED9F2F"),
                            8);
                } else {

                    String displayText = bean.getVodVersion();
                    if (TextUtils.isEmpty(displayText)) {
                        displayText = bean.getVodDefinition();
                    }

                    if (!TextUtils.isEmpty(displayText)) {
                        versionTag.setVisibility(View.VISIBLE);
                        versionTag.setText(displayText);
                        versionTag.setBackgroundResource(R.drawable.bg_version_tag_custom);
                        versionTag.setTextColor(android.graphics.Color.parseColor("#8B4513"));
                    } else {
                        versionTag.setVisibility(View.GONE);
                    }
                }

                // The poster shadow follows whatever visibility the tag ended with, including
                // visibility set by TagStyler.
                if (versionShadow != null) {
                    versionShadow.setVisibility(versionTag.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            }

            public static void openFilm(VodBean bean, View v) {
                PlayActivity.start(bean);
            }
        }
    }

    public void showRequestMovieDialog(String movieName) {
        // Name fallback order: the passed title, then the recognized title, then the keyword, then
        // a fixed text, so the dialog never receives an empty name.
        if (TextUtils.isEmpty(movieName)) {
            if (!TextUtils.isEmpty(recognizedTitle)) {
                movieName = recognizedTitle;
            } else {
                movieName = keyword;
            }
        }
        if (TextUtils.isEmpty(movieName)) {
            movieName = "想看影片";
        }
        // RequestMovieDialog receives a bare VodBean with only a name and empty play, blurb,
        // content and source fields, plus the fixed source tag.
        VodBean requestVod = new VodBean();
        requestVod.setVodName(movieName);
        requestVod.setVodPlayUrl("");
        requestVod.setVodBlurb("");
        requestVod.setVodContent("");
        requestVod.setVodPlayFrom("");
        RequestMovieDialog dialog = new RequestMovieDialog(this, requestVod, "ai_search");
        dialog.show();
    }

    /**
     * Looks for a film title in three places, in order: text after the 求片 marker in the query, a
     * 《》-quoted name in the answer, then the whole query. It returns empty only when the query is
     * empty and the answer has no quoted name.
     */
    public static String extractRecognizedTitle(String answer, String userQuery) {
        if (!TextUtils.isEmpty(userQuery)) {
            String trimmed = userQuery.trim();
            if (trimmed.startsWith("求片")) {
                // substring(2) skips the two-character marker and the brackets are removed. For
                // example, "求片 《Foo》" becomes "《Foo》" and then "Foo". If nothing remains, the
                // answer is searched next.
                String stripped = trimmed.substring(2).trim();
                stripped = stripped.replace("《", "").replace("》", "").trim();
                if (!TextUtils.isEmpty(stripped)) return stripped;
            } else if (trimmed.contains("求片")) {
                // When the marker sits mid-query, the text after it is used. For example,
                // "ab求片《Foo》" has the marker at index 2, so substring(4) gives "《Foo》" and then
                // "Foo".
                int idx = trimmed.indexOf("求片");
                String stripped = trimmed.substring(idx + 2).trim();
                stripped = stripped.replace("《", "").replace("》", "").trim();
                if (!TextUtils.isEmpty(stripped)) return stripped;
            }
        }
        if (!TextUtils.isEmpty(answer)) {
            // First choice is a quoted title of 1 to 30 chars that appears within 10 non-《 chars
            // after one of the listed phrases. Failing that, the first quoted title anywhere in
            // the answer is used.
            java.util.regex.Matcher m1 = java.util.regex.Pattern
                    .compile("(?:未收录|没有检索到|没有找到|暂未收录|未找到|没有找到与|是否收录|确认)[^《]{0,10}《([^》]{1,30})》")
                    .matcher(answer);
            if (m1.find()) return m1.group(1).trim();
            java.util.regex.Matcher m2 = java.util.regex.Pattern.compile("《([^》]{1,30})》").matcher(answer);
            if (m2.find()) return m2.group(1).trim();
        }
        // As a last resort, the whole trimmed query is returned with its brackets removed.
        if (!TextUtils.isEmpty(userQuery)) {
            String q = userQuery.trim();
            q = q.replace("《", "").replace("》", "");
            return q;
        }
        return "";
    }

    /**
     * Unwraps up to two levels of JSON whose answer field holds the text, then removes id markers.
     * For example, {"answer":"See 《Foo》（id 12345）"} becomes "See 《Foo》". Plain text changes only
     * through marker removal and trimming.
     */
    public static String extractAnswerText(String rawAnswer) {
        if (TextUtils.isEmpty(rawAnswer)) return "";
        String content = rawAnswer.trim();
        // Only strings that start with { and mention "answer" are parsed. A parse failure or an
        // empty answer keeps the trimmed raw text.
        if (content.startsWith("{") && content.contains("\"answer\"")) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                String extracted = jsonObject.optString("answer");
                if (!TextUtils.isEmpty(extracted)) {
                    content = extracted.trim();
                    if (content.startsWith("{") && content.contains("\"answer\"")) {
                        try {
                            JSONObject nested = new JSONObject(content);
                            String nestedAnswer = nested.optString("answer");
                            if (!TextUtils.isEmpty(nestedAnswer)) {
                                content = nestedAnswer;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Strip ID markers such as "(id 12345)" from the visible answer text
        content = content.replaceAll("[（(]\\s*(?i:id)[\\s:：]*[0-9]{3,10}\\s*[）)]", "");
        // A marker needs 3 to 10 digits, either ASCII or full-width brackets and a
        // case-insensitive id, with optional spaces or either colon between; "(id 12)" stays in
        // the text.
        return content.trim();
    }

    public static List<VodBean> parseFilms(String rawAnswer) {
        // Returns null rather than an empty list for non-JSON text, a missing films array, an
        // empty array or any parse error.
        if (TextUtils.isEmpty(rawAnswer) || !rawAnswer.trim().startsWith("{")) return null;
        try {
            JSONObject jsonObject = new JSONObject(rawAnswer);
            JSONArray filmsArray = jsonObject.optJSONArray("films");
            if (filmsArray != null && filmsArray.length() > 0) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<VodBean>>(){}.getType();
                return gson.fromJson(filmsArray.toString(), type);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Inserts the seed query at index 0 and the seed answer at index 1 (index 0 on an empty list),
     * each only when its field is still empty. It records them in keyword and initialAnswer so
     * that applyHistoryMessages rebuilds them and skips the server's copies.
     */
    public final void applySeedMessages(String seedKeyword, String seedAnswer, List<VodBean> seedFilms) {
        boolean changed = false;
        if (TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(seedKeyword)) {
            keyword = seedKeyword;
            messages.add(0, ChatMessage.user(seedKeyword));
            changed = true;
        }
        if (TextUtils.isEmpty(initialAnswer) && !TextUtils.isEmpty(seedAnswer)) {
            initialAnswer = seedAnswer;
            int insertPos = messages.isEmpty() ? 0 : 1;
            ChatMessage assistant = ChatMessage.assistant(seedAnswer, true);
            // Same catalog and title rules as addInitialMessages, but the text checks use the
            // server's seed query.
            boolean catalogMiss = notInCatalog || isNotInCatalog(seedAnswer, seedKeyword);
            String title = !TextUtils.isEmpty(recognizedTitle) ? recognizedTitle : extractRecognizedTitle(seedAnswer, seedKeyword);
            assistant.notInCatalog = catalogMiss;
            assistant.recognizedTitle = title;
            if (catalogMiss) {
                assistant.films = null;
            } else if (seedFilms != null && !seedFilms.isEmpty()) {
                assistant.films = new ArrayList<>(seedFilms);
            }
            messages.add(insertPos, assistant);
            changed = true;
        } else if (seedFilms != null && !seedFilms.isEmpty()) {
            if (messages.size() >= 2) {
                ChatMessage existing = messages.get(1);
                if (existing.type == ChatMessage.TYPE_ASSISTANT && !existing.notInCatalog) {
                    if (existing.films == null || existing.films.isEmpty()) {
                        existing.films = new ArrayList<>(seedFilms);
                        changed = true;
                    }
                }
            }
        }
        // The adapter is notified only when something was inserted or attached.
        if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom(false);
        }
    }

    /** 滚动到最后一条消息。 */
    public final void scrollToBottom(boolean animated) {
        // Animated scrolls follow sends, finished replies, history loads and the jump button.
        // Typing ticks and bulk seed updates jump without animation.
        if (recyclerView == null || messages == null || messages.isEmpty()) return;
        int last = Math.max(0, messages.size() - 1);
        if (animated) {
            recyclerView.smoothScrollToPosition(last);
        } else {
            recyclerView.scrollToPosition(last);
        }
    }
}
