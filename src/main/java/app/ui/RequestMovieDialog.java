/*
 * Shows a centered dialog in which a signed-in user asks for a title to be added. It fills a
 * header from the VodBean, loads the day tiers from the server, lets the user pick one and
 * optionally type a message, then posts the request. The constructor runs initViews before
 * loadTiers, so every view and the adapter exist before a tier result can arrive on the main
 * thread. Picking a tier sets selectedConfig and the price on the submit button. The source
 * channel chooses the title, the hint and the default message, and every result or error reaches
 * the user as a short toast.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.VodApi;

import app.config.ThemeUtils;

import app.session.ApiGuard;
import app.session.RetrofitManager;
import app.session.ToastUtils2;
import app.session.UserSession;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.RequestMovieConfigBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.login.LoginActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.bumptech.glide.Glide;

import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

import retrofit2.HttpException;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The dialog keeps its own state in public fields and rebuilds nothing after construction, so the
 * views, the tier list and the chosen tier live for as long as the dialog does.
 */
public class RequestMovieDialog extends Dialog {
    /**
     * Channel value that turns on the original-disc mode: it sets isOriginalDisc, and displayName
     * then appears in the title, the info text, the hint and the default message.
     */
    public static final String SOURCE_ORIGINAL_DISC = "original_disc";
    public static final String SOURCE_AI_SEARCH = "ai_search";
    public static final String STATUS_SEARCH_MISS = "search_miss";
    public static final String STATUS_SEARCH_PENDING = "search_pending";
    /**
     * Threshold on the full description string, prefix included, above which the text is clamped
     * and the expand link is shown; the fallback text for a missing description is well under 18
     * characters, so it always shows in full.
     */
    public static final int DESC_COLLAPSE_LENGTH = 18;

    /**
     * Application context, used for the success toast, which appears after the dialog has already
     * been dismissed, and as the last fallback in getActivityContext.
     */
    public final Context appContext;
    public Context context;
    public VodBean vodBean;
    public final String sourceChannel;
    public final boolean isOriginalDisc;
    @Nullable
    public final String presetMessage;
    @NonNull
    public final String displayName;
    public List<RequestMovieConfigBean> configs;
    /**
     * Stays null until a tier is picked or after an empty tier list; submitRequest refuses to send
     * while it is null.
     */
    public RequestMovieConfigBean selectedConfig;

    public ImageView closeButton;
    public ImageView posterView;
    public TextView nameView;
    public TextView yearView;
    public TextView actorsView;
    public TextView descView;
    public TextView expandView;
    public LinearLayout descLayout;
    public LinearLayout selectedDaysLayout;
    public TextView selectedDaysView;
    public ImageView arrowView;
    public LinearLayout daysSelectionLayout;
    public LinearLayout messageButtonLayout;
    public ImageView messageArrowView;
    public EditText requestContentEdit;
    public RecyclerView timeOptionsList;
    public Button submitButton;

    public RequestTimeOptionAdapter adapter;
    /**
     * These three flags mirror the visibility of the day list, the message box and the full
     * description, and each click handler flips the matching one.
     */
    public boolean daysExpanded = false;
    public boolean messageExpanded = false;
    public boolean descExpanded = false;

    /**
     * Uses "manual" as the channel, which matches neither special mode, so the default title, the
     * default hint and the plain default message apply.
     */
    public RequestMovieDialog(@NonNull Context context, VodBean vodBean) {
        this(context, vodBean, "manual", null, null);
    }

    public RequestMovieDialog(@NonNull Context context, VodBean vodBean, @NonNull String sourceChannel) {
        this(context, vodBean, sourceChannel, null, null);
    }

    public RequestMovieDialog(@NonNull Context context, VodBean vodBean, @NonNull String sourceChannel,
                              @Nullable String presetMessage) {
        this(context, vodBean, sourceChannel, presetMessage, null);
    }

    /**
     * A null or empty displayName falls back to the built-in label; any other value is trimmed.
     * Views must be built before loadTiers, because its callbacks write to the adapter and the
     * text views.
     */
    public RequestMovieDialog(@NonNull Context context, VodBean vodBean, @NonNull String sourceChannel,
                              @Nullable String presetMessage, @Nullable String displayName) {
        super(context, R.style.DialogStyle);
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.vodBean = vodBean;
        this.sourceChannel = sourceChannel;
        this.isOriginalDisc = SOURCE_ORIGINAL_DISC.equals(sourceChannel);
        this.presetMessage = presetMessage;
        this.displayName = TextUtils.isEmpty(displayName) ? "求原盘" : displayName.trim();
        initViews();
        loadTiers();
    }

    /**
     * Inflates the layout, sizes the window to its content, and binds views and click handlers;
     * the mode-specific text is applied only when the views it needs are present in the layout.
     */
    public final void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_request_movie, null);
        setContentView(view);

        // The dialog is sized to its content, centered, and dims what is behind it to 70 percent.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            window.setDimAmount(0.7f);
        }

        closeButton = view.findViewById(R.id.iv_close);
        posterView = view.findViewById(R.id.iv_movie_poster);
        nameView = view.findViewById(R.id.tv_movie_name);
        yearView = view.findViewById(R.id.tv_movie_year);
        actorsView = view.findViewById(R.id.tv_movie_actors);
        descView = view.findViewById(R.id.tv_movie_desc);
        expandView = view.findViewById(R.id.tv_expand_detail);
        descLayout = view.findViewById(R.id.layout_movie_desc);
        selectedDaysLayout = view.findViewById(R.id.layout_selected_days);
        selectedDaysView = view.findViewById(R.id.tv_selected_days);
        arrowView = view.findViewById(R.id.iv_arrow);
        daysSelectionLayout = view.findViewById(R.id.layout_days_selection);
        messageButtonLayout = view.findViewById(R.id.layout_message_button);
        messageArrowView = view.findViewById(R.id.iv_message_arrow);
        requestContentEdit = view.findViewById(R.id.et_request_content);
        timeOptionsList = view.findViewById(R.id.rv_time_options);
        submitButton = view.findViewById(R.id.btn_submit);
        // Must run after submitButton is found, since it sets that button's background.
        applySubmitBackground();

        if (isOriginalDisc) {
            TextView dialogTitle = view.findViewById(R.id.tv_dialog_title);
            if (dialogTitle != null) {
                dialogTitle.setText(displayName);
            }
            TextView submitInfo = view.findViewById(R.id.tv_submit_info);
            if (submitInfo != null) {
                submitInfo.setText("请选择「期望上架天数」档位：天数越少通常表示加急程度越高，对应所需金币由运营后台配置。" +
                        "提交后将进入" + displayName + "处理流程，成功后会通知您。超出所选档位的期望天数后，" +
                        "无论是否成功上架，已扣金币将按规则原路返还。");
            }
            if (requestContentEdit != null) {
                requestContentEdit.setHint("输入" + displayName + "说明（选填）");
                // Runs after the hint is set, so an available preset message replaces the empty
                // field and opens the message section.
                fillPresetMessage();
            }
        } else if (SOURCE_AI_SEARCH.equals(sourceChannel)) {
            TextView dialogTitle = view.findViewById(R.id.tv_dialog_title);
            if (dialogTitle != null) {
                dialogTitle.setText("想看求片");
            }
            if (requestContentEdit != null) {
                requestContentEdit.setHint("输入求片说明（选填）");
            }
        }

        posterView.setBackgroundResource(R.drawable.bg_yellow);
        Glide.with(context)
            .load(vodBean.getVodPic())
            .placeholder(R.drawable.bg_yellow)
            .error(R.drawable.bg_yellow)
            .into(posterView);
        nameView.setText(vodBean.getVodName());
        // When the VodBean has no type, the line ends with the separator and nothing after it.
        yearView.setText("年代：" + vodBean.getVodYear() + " · " + (vodBean.getType() != null ? vodBean.getType().getTypeName() : ""));
        actorsView.setText("主演：" + vodBean.getVodActor());
        String fullDesc = vodBean.getVodContent();
        String descText = "详情：" + (TextUtils.isEmpty(fullDesc) ? "暂无简介" : fullDesc);
        descView.setText(descText);
        // For example, a 30-character description gives 3 + 30 = 33 characters with the prefix,
        // which is above 18, so the view starts clamped to three lines with the expand link
        // showing.
        if (descText.length() > DESC_COLLAPSE_LENGTH) {
            expandView.setVisibility(View.VISIBLE);
            descView.setMaxLines(3);
            descView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            expandView.setVisibility(View.GONE);
            descView.setMaxLines(Integer.MAX_VALUE);
            descView.setEllipsize(null);
        }

        timeOptionsList.setLayoutManager(new LinearLayoutManager(context));
        timeOptionsList.setHasFixedSize(true);
        // The adapter reports a picked tier through onConfigSelected, which is the only place
        // selectedConfig gets a value.
        adapter = new RequestTimeOptionAdapter(this::onConfigSelected);
        timeOptionsList.setAdapter(adapter);

        closeButton.setOnClickListener(this::onCloseClick);
        expandView.setOnClickListener(this::onDescExpandClick);
        selectedDaysLayout.setOnClickListener(this::onDaysToggleClick);
        messageButtonLayout.setOnClickListener(this::onMessageToggleClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * When offline it shows a toast and returns, leaving the tier list empty and selectedConfig
     * null, so a later submit only repeats the missing-tier toast. The request runs on the io
     * scheduler and its results are delivered on the main thread, so the handlers can touch views.
     * The catch covers only exceptions thrown while building or subscribing the chain, not request
     * failures.
     */
    public final void loadTiers() {
        if (!NetworkUtils.isConnected()) {
            showToast("网络不可用，请检查网络连接");
            return;
        }
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) return;
        try {
            vodApi.getWantSeeConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleTierResult,
                    this::handleTierError
                );
        } catch (Exception e) {
            showToast("请求出错: " + e.getMessage());
        }
    }

    /**
     * The typed message wins; an empty message is replaced by a default that depends on the mode.
     * The tier check comes after this, so a default message is built even when the call stops at
     * the missing tier.
     */
    public final void submitRequest() {
        String content = requestContentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            if (isOriginalDisc) {
                if (!TextUtils.isEmpty(presetMessage)) {
                    // The preset template gets the title filled in; if that leaves nothing, the
                    // generic original-disc sentence below is used instead.
                    content = fillVodName(presetMessage, vodBean != null && !TextUtils.isEmpty(vodBean.getVodName()) ? vodBean.getVodName() : "");
                }
                if (TextUtils.isEmpty(content)) {
                    content = "希望通过「" + displayName + "」处理《" + vodBean.getVodName() + "》";
                }
            } else if (SOURCE_AI_SEARCH.equals(sourceChannel)) {
                content = "AI智能识别暂未收录，希望尽快上架《" + vodBean.getVodName() + "》";
            } else {
                content = "希望尽快上架《" + vodBean.getVodName() + "》";
            }
        }
        if (selectedConfig == null) {
            showToast("请选择期望上架天数");
            return;
        }

        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) return;
        showToast("正在提交求片…");
        try {
            // The body carries the title, message, tier id, tier day limit and channel. filmId is
            // added only for a positive id and filmType only when one can be found, so those keys
            // are missing rather than zero or empty.
            Map<String, Object> body = new HashMap<>();
            body.put("title", vodBean.getVodName());
            body.put("content", content);
            body.put("settingId", selectedConfig.getId());
            body.put("expectDays", selectedConfig.getDayLimit());
            body.put("sourceChannel", sourceChannel);
            if (vodBean.getVodId() > 0) {
                body.put("filmId", vodBean.getVodId());
            }
            String filmType = getFilmTypeName(vodBean);
            if (!TextUtils.isEmpty(filmType)) {
                body.put("filmType", filmType);
            }
            vodApi.postWantSee(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleSubmitResult,
                    this::handleSubmitError
                );
        } catch (Exception e) {
            showToast("提交请求出错: " + e.getMessage());
        }
    }

    /**
     * On success the data is cast unchecked to a list of tiers and handed to the adapter. An empty
     * list clears the choice, puts a placeholder in the day field and removes the price from the
     * button. Otherwise the adapter is asked to select its first tier.
     */
    private void handleTierResult(BaseResult result) throws Exception {
        if (result.isSuccess()) {
            configs = (List<RequestMovieConfigBean>) result.getData();
            adapter.setData(configs);
            if (adapter.getItemCount() == 0) {
                selectedConfig = null;
                selectedDaysView.setText("暂无可用档位");
                submitButton.setText("提交想看");
                showToast("后台未配置可用求片档位，请联系管理员");
            } else {
                adapter.selectFirst();
            }
        } else {
            showToast("获取求片档位失败: " + result.getMsg());
        }
    }

    /**
     * For HTTP failures it shows the status message from the exception; for other failures, such
     * as I/O errors, it shows the throwable's message.
     */
    private void handleTierError(Throwable e) throws Exception {
        String errorMsg = e instanceof HttpException
                ? "获取求片档位失败: " + ((HttpException) e).message()
                : "获取求片档位失败: " + e.getMessage();
        showToast(errorMsg);
    }

    private void handleSubmitResult(BaseResult result) throws Exception {
        if (result == null) {
            showToast("服务器未返回数据");
            return;
        }
        // The server may signal success by flag or by code 0, 200 or 1
        boolean success = result.isSuccess()
                || result.getCode() == 0
                || result.getCode() == 200
                || result.getCode() == 1;
        // The dialog is dismissed first, and the success toast is posted 220 ms later on the main
        // looper using the application context, so it does not depend on the dismissed window.
        if (success) {
            dismiss();
            new Handler(Looper.getMainLooper()).postDelayed(this::showSubmitSuccess, 220L);
        } else {
            String errorMsg = result.getMsg();
            showToast("提交失败: " + (TextUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg));
        }
    }

    /**
     * The error body is read once as a string. If it contains the insufficient-coins phrase, its
     * "msg" field is shown, falling back to a fixed coins message. If it merely contains "msg",
     * that field is shown, falling back to a generic failure. Any parse or read failure, or a
     * missing body, falls back to the HTTP status message.
     */
    private void handleSubmitError(Throwable e) throws Exception {
        String errorMsg;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            try {
                ResponseBody errorBody = httpException.response().errorBody();
                if (errorBody != null) {
                    String errorStr = errorBody.string();
                    if (errorStr.contains("金币不足")) {
                        JSONObject json = new JSONObject(errorStr);
                        errorMsg = json.optString("msg", "");
                        if (TextUtils.isEmpty(errorMsg)) errorMsg = "金币不足，无法提交求片";
                    } else if (errorStr.contains("msg")) {
                        JSONObject json = new JSONObject(errorStr);
                        errorMsg = json.optString("msg", "");
                        if (TextUtils.isEmpty(errorMsg)) errorMsg = "求片提交失败";
                    } else {
                        errorMsg = "求片提交失败: " + httpException.message();
                    }
                } else {
                    errorMsg = "求片提交失败: " + httpException.message();
                }
            } catch (Exception parseError) {
                errorMsg = "求片提交失败: " + httpException.message();
            }
        } else {
            errorMsg = "求片提交失败: " + e.getMessage();
        }
        showToast(errorMsg);
    }

    // Replaces the vod name placeholders in a preset message template
    public static String fillVodName(String template, String vodName) {
        // An empty template gives an empty string, so callers treat that as "no preset".
        if (TextUtils.isEmpty(template)) return "";
        String name = vodName != null ? vodName : "";
        try {
            // The regex is case-insensitive and accepts five kinds of opening and closing
            // brackets, which need not match, around "name", "vodname" or "vod_name". For example,
            // a template containing {VOD_NAME}, with name X, gets X in that spot. quoteReplacement
            // keeps any $ or \ in the name literal. The fixed replacements below run whether or
            // not the regex threw.
            template = template.replaceAll("(?i)[\\{\\(\\[（【](?:vod_?)?name[\\}\\)\\]）】]", Matcher.quoteReplacement(name));
        } catch (Exception ignored) {
        }
        return template
            .replace("{vod_name}", name)
            .replace("(vod_name)", name)
            .replace("（vod_name）", name)
            .replace("[vod_name]", name)
            .replace("【vod_name】", name)
            .replace("{vodName}", name)
            .replace("(vodName)", name)
            .replace("（vodName）", name)
            .replace("{name}", name)
            .replace("(name)", name)
            .replace("（name）", name)
            .trim();
    }

    /**
     * Prefers the type object's name as it stands; otherwise the type code is trimmed and
     * lowercased, so " Movie " becomes "movie". It returns null when neither is present, and the
     * caller then leaves filmType out.
     */
    public static String getFilmTypeName(VodBean vodBean) {
        if (vodBean == null) return null;
        if (vodBean.getType() != null && !TextUtils.isEmpty(vodBean.getType().getTypeName())) {
            return vodBean.getType().getTypeName();
        }
        String typeName = vodBean.getTypeCode();
        if (!TextUtils.isEmpty(typeName)) {
            return typeName.trim().toLowerCase();
        }
        return null;
    }

    /**
     * Records the tier, shows its price and name, and closes the tier list, which makes a tier
     * choice visible at once.
     */
    private void onConfigSelected(RequestMovieConfigBean config) {
        selectedConfig = config;
        updateSubmitText(config.getPointsRequired());
        selectedDaysView.setText(config.getName());
        setDaysExpanded(false);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Collapsing clamps back to three lines. Expanding removes the limit and posts the scroll, so
     * it runs after the click has been handled and the new line count can be laid out.
     */
    private void onDescExpandClick(View view) {
        if (descExpanded) {
            descView.setMaxLines(3);
            expandView.setText("展开详情");
            descExpanded = false;
        } else {
            descView.setMaxLines(Integer.MAX_VALUE);
            expandView.setText("收起详情");
            descExpanded = true;
            view.post(() -> scrollToExpandedView(view));
        }
    }

    private void onDaysToggleClick(View view) {
        setDaysExpanded(!daysExpanded);
    }

    private void onMessageToggleClick(View view) {
        setMessageExpanded(!messageExpanded);
    }

    /**
     * Without a session it shows a toast, closes the dialog and opens the login screen, and
     * nothing is sent; the request is made only when a session exists.
     */
    private void onSubmitClick(View view) {
        if (!UserSession.hasSession()) {
            showToast("请先登录");
            dismiss();
            ActivityUtils.startActivity(LoginActivity.class);
            return;
        }
        submitRequest();
    }

    /**
     * The arrow is turned 180 degrees while the list is open and reset to 0 when it is closed.
     */
    public final void setDaysExpanded(boolean expanded) {
        daysExpanded = expanded;
        daysSelectionLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        arrowView.setRotation(expanded ? 180 : 0);
    }

    public final void setMessageExpanded(boolean expanded) {
        messageExpanded = expanded;
        requestContentEdit.setVisibility(expanded ? View.VISIBLE : View.GONE);
        messageArrowView.setRotation(expanded ? 180 : 0);
    }

    /**
     * Forces a layout pass and waits 200 ms before scrolling, so the fully expanded text has been
     * measured when the target position is read.
     */
    private void scrollToExpandedView(View view) {
        // The scroll view sits five levels above the expand button in the layout
        ViewParent parent = view.getParent().getParent().getParent().getParent();
        ScrollView scrollView = (ScrollView) ((View) parent).getParent();
        scrollView.requestLayout();
        scrollView.postDelayed(() -> scrollToView(scrollView, view), 200);
    }

    private void scrollToView(ScrollView scrollView, View childView) {
        // For example, a link top of 120 and a description layout top of 300 give 120 + 300 - 50 =
        // 370; the 50 px margin keeps some space above the link.
        int scrollY = childView.getTop() + descLayout.getTop() - 50;
        scrollView.smoothScrollTo(0, scrollY);
    }

    /**
     * Does nothing when the edit box is missing, when there is no preset, or when filling the
     * preset leaves nothing. Otherwise it puts the cursor after the filled text and opens the
     * message section so the text can be seen.
     */
    public final void fillPresetMessage() {
        if (requestContentEdit == null || TextUtils.isEmpty(presetMessage)) return;
        String vodName = vodBean != null && !TextUtils.isEmpty(vodBean.getVodName()) ? vodBean.getVodName() : "";
        String text = fillVodName(presetMessage, vodName);
        if (TextUtils.isEmpty(text)) return;
        requestContentEdit.setText(text);
        requestContentEdit.setSelection(text.length());
        setMessageExpanded(true);
    }

    public final void applySubmitBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ThemeUtils.getThemeColor(context));
        // The 22 dp radius is converted to pixels; at density 3.0 that is 66 px.
        drawable.setCornerRadius(22f * context.getResources().getDisplayMetrics().density);
        submitButton.setBackground(drawable);
    }

    public final void updateSubmitText(int points) {
        // For example, a tier costing 30 coins shows the submit label followed by (30 and the coin
        // unit).
        submitButton.setText("提交想看(" + points + "金币)");
    }

    private void showSubmitSuccess() {
        ToastUtils2.showShort(appContext, "求片提交成功");
    }

    /**
     * Prefers the owner activity, then the constructor context if it is an Activity, and falls
     * back to the application context.
     */
    public final Context getActivityContext() {
        if (getOwnerActivity() != null) {
            return getOwnerActivity();
        }
        if (context instanceof Activity) {
            return context;
        }
        return appContext;
    }

    /**
     * Every message from this dialog goes through here, so toasts use an activity context whenever
     * one is available.
     */
    public final void showToast(String message) {
        ToastUtils2.showShort(getActivityContext(), message);
    }
}
