/*
 * Shows a side-panel dialog for one danmaku with like, copy and delete-or-report actions, plus a
 * second report page with up to eight reason rows. Callers store content and metadata through the
 * public setters, which may run before or after onCreate: fields hold the state and each view
 * update is null-guarded, so onCreate re-applies whatever was set earlier. User actions flip local
 * state, refresh the views, then notify the listener; the extended listener also gets id-based
 * delete and report calls and a request for report types, whose answer comes back through
 * setReportTypes. Reason rows map to report types by position.
 */
package cn.zentetra.av.play;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zentetra.av.R;

import com.blankj.utilcode.util.ToastUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 弹幕详情Dialog
 * 显示弹幕内容、点赞状态，支持复制、删除/举报、点赞功能
 */
public class DanmakuDetailDialog extends Dialog {

    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivClose;
    private TextView tvDanmakuContent;
    private LinearLayout layoutLike;
    private LinearLayout layoutCopy;
    private LinearLayout layoutDeleteOrReport;
    private ImageView ivLike;
    private ImageView ivDeleteOrReport;
    private TextView tvLike;
    private TextView tvDeleteOrReport;
    
    private LinearLayout layoutReportReasons;
    private LinearLayout layoutSubmitReport;
    /**
     * Parallel arrays indexed by reason row: index i ties the row, its check icon, its label view
     * and, once loaded, reportTypeKeys.get(i) and reportTypeLabels.get(i) together.
     */
    private LinearLayout[] reasonLayouts = new LinearLayout[8];
    private ImageView[] reasonCheckIcons = new ImageView[8];
    private TextView[] reasonTextViews = new TextView[8];
    private LinearLayout mainViewContainer;

    private String danmakuText;
    /** 当前举报类型列表：key用于提交，label用于展示 */
    private List<String> reportTypeKeys = new ArrayList<>();
    /**
     * Kept the same length and order as reportTypeKeys, since both are filled in one pass in
     * setReportTypes.
     */
    private List<String> reportTypeLabels = new ArrayList<>();
    private boolean isLiked = false;
    private boolean isCurrentUser = false;
    /**
     * -1 means no id has been set; onDeleteWithId is only sent for ids above zero.
     */
    private long danmuId = -1;
    private OnDanmakuActionListener listener;
    private boolean isShowingReportPage = false;
    /**
     * -1 means no reason is chosen, which keeps the submit row disabled.
     */
    private int selectedReasonIndex = -1;

    public interface OnDanmakuActionListener {
        void onCopy(String danmakuText);
        void onLike(String danmakuText, boolean isLiked);
        /**
         * Empty default, so implementers that only handle onLike need not override it; both are
         * called on every like toggle.
         */
        default void onLikeWithId(long danmuId, boolean isLiked) {}

        void onDelete(String danmakuText);

        @Deprecated
        void onReport(String danmakuText);

        void onReportWithReason(String danmakuText, String reason);
    }

    /** 扩展接口，支持 danmuId + typeKey 的举报以及 ID 删除 */
    public interface OnDanmakuActionListenerEx extends OnDanmakuActionListener {
        /**
         * 举报弹幕：弹幕id、举报类型key、举报类型展示名称
         */
        void onReportWithId(long danmuId, String typeKey, String typeLabel);

        /** 按弹幕id删除弹幕（当前用户删除自己的弹幕） */
        void onDeleteWithId(long danmuId);

        /**
         * 请求举报类型列表
         */
        void onRequestReportTypes();
    }

    public DanmakuDetailDialog(@NonNull Context context) {
        super(context, R.style.ResolutionDialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_danmaku_detail);

        // getWindow can return null, in which case all window styling is skipped.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Lets content lay out behind the navigation and status bars, matching the fullscreen
            // window flags set below.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Wrap-content width, full height and END gravity make the dialog a panel docked to
            // the trailing edge of the screen.
            params.gravity = android.view.Gravity.END;
            params.x = 0;
            params.y = 0;
            params.flags = params.flags
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            window.setAttributes(params);
            window.setWindowAnimations(R.style.SlideDialogAnimation);
        }
        
        // 设置 Dialog 可以点击外部区域关闭
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Views must be looked up before listeners are attached and before updateUI writes the
        // state stored by setters called before the dialog was created.
        initViews();
        setupListeners();
        updateUI();
        // Only overrides the reason rows when types were already supplied; otherwise the rows keep
        // the visibility and text from the layout.
        if (!reportTypeLabels.isEmpty()) {
            updateReportTypesUI();
        }
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        ivClose = findViewById(R.id.iv_close);
        mainViewContainer = findViewById(R.id.main_view_container);
        layoutReportReasons = findViewById(R.id.layout_report_reasons);
        tvDanmakuContent = findViewById(R.id.tv_danmaku_content);
        layoutLike = findViewById(R.id.layout_like);
        layoutCopy = findViewById(R.id.layout_copy);
        layoutDeleteOrReport = findViewById(R.id.layout_delete_or_report);
        ivLike = findViewById(R.id.iv_like);
        ivDeleteOrReport = findViewById(R.id.iv_delete_or_report);
        tvLike = findViewById(R.id.tv_like);
        tvDeleteOrReport = findViewById(R.id.tv_delete_or_report);
        
        layoutSubmitReport = findViewById(R.id.layout_submit_report);
        

        int[] reasonLayoutIds = {
            R.id.layout_reason_political,
            R.id.layout_reason_nonsense,
            R.id.layout_reason_pornography,
            R.id.layout_reason_spam,
            R.id.layout_reason_personal_attack,
            R.id.layout_reason_flame,
            R.id.layout_reason_spoiler,
            R.id.layout_reason_irrelevant
        };
        int[] reasonCheckIds = {
            R.id.iv_reason_political_check,
            R.id.iv_reason_nonsense_check,
            R.id.iv_reason_pornography_check,
            R.id.iv_reason_spam_check,
            R.id.iv_reason_personal_attack_check,
            R.id.iv_reason_flame_check,
            R.id.iv_reason_spoiler_check,
            R.id.iv_reason_irrelevant_check
        };

        // The loop bound comes from the eight-slot arrays, so both id arrays must list at least
        // eight ids in the same row order.
        for (int i = 0; i < reasonLayouts.length; i++) {
            reasonLayouts[i] = findViewById(reasonLayoutIds[i]);
            reasonCheckIcons[i] = findViewById(reasonCheckIds[i]);
            if (reasonLayouts[i] != null) {

                ViewGroup layout = (ViewGroup) reasonLayouts[i];
                // The row's first child is taken as its label; this cast fails if the layout puts
                // a view of another type first.
                reasonTextViews[i] = (TextView) layout.getChildAt(0);
            }
        }
    }

    private void setupListeners() {
        ivClose.setOnClickListener(v -> dismiss());
        ivBack.setOnClickListener(v -> showMainPage());
        
        // Toggles locally before notifying, so the row updates even with no listener; the listener
        // gets the new state, e.g. true on the first tap of an unliked item.
        layoutLike.setOnClickListener(v -> {
            isLiked = !isLiked;
            updateLikeStatus();
            if (listener != null) {
                listener.onLike(danmakuText, isLiked);
                listener.onLikeWithId(danmuId, isLiked);
            }
        });
        
        layoutCopy.setOnClickListener(v -> {

            // The dialog does not touch the clipboard itself; copying is left to onCopy, while the
            // toast and dismiss happen whether or not a listener is set.
            if (listener != null) {
                listener.onCopy(danmakuText);
            }

            ToastUtils.showShort("已复制到剪贴板");
            dismiss();
        });
        
        layoutDeleteOrReport.setOnClickListener(v -> {
            if (isCurrentUser) {

                if (listener != null) {
                    listener.onDelete(danmakuText);
                    // The text-based onDelete always fires; the id-based call fires only as well
                    // when the id is positive and the listener is the extended type.
                    if (danmuId > 0 && listener instanceof OnDanmakuActionListenerEx) {
                        ((OnDanmakuActionListenerEx) listener).onDeleteWithId(danmuId);
                    }
                }
                dismiss();
            } else {

                // The report page opens at once with an empty selection; the types requested next
                // arrive later through setReportTypes, which refreshes the rows.
                showReportPage();
                if (listener instanceof OnDanmakuActionListenerEx) {
                    ((OnDanmakuActionListenerEx) listener).onRequestReportTypes();
                }
            }
        });



        for (int i = 0; i < reasonLayouts.length; i++) {
            if (reasonLayouts[i] != null) {
                final int index = i;
                // The loop index is copied into a final local so each lambda selects its own row.
                reasonLayouts[i].setOnClickListener(v -> selectReportReason(index));
            }
        }

        if (layoutSubmitReport != null) {
            layoutSubmitReport.setOnClickListener(v -> submitReport());
        }
    }

    /**
     * 显示主页面（弹幕详情）
     */
    private void showMainPage() {
        isShowingReportPage = false;
        if (mainViewContainer != null) {
            mainViewContainer.setVisibility(View.VISIBLE);
        }
        if (layoutReportReasons != null) {
            layoutReportReasons.setVisibility(View.GONE);
        }
        if (tvTitle != null) {
            tvTitle.setText("弹幕详情");
        }
        if (ivBack != null) {
            ivBack.setVisibility(View.GONE);
        }

        // Leaving the report page drops any chosen reason, so going back to it starts unselected.
        selectedReasonIndex = -1;
        updateReasonSelection();
    }

    /**
     * 显示举报理由页面
     */
    private void showReportPage() {
        isShowingReportPage = true;
        if (mainViewContainer != null) {
            mainViewContainer.setVisibility(View.GONE);
        }
        if (layoutReportReasons != null) {
            layoutReportReasons.setVisibility(View.VISIBLE);
        }
        if (tvTitle != null) {
            tvTitle.setText("举报弹幕");
        }
        if (ivBack != null) {
            ivBack.setVisibility(View.VISIBLE);
        }

        // Every entry into the report page starts unselected, which updateSubmitButtonState turns
        // into a disabled, half-transparent submit row.
        selectedReasonIndex = -1;
        updateReasonSelection();

        updateSubmitButtonState();
    }

    /**
     * 选择举报理由
     */
    private void selectReportReason(int index) {
        selectedReasonIndex = index;
        updateReasonSelection();
        updateSubmitButtonState();
    }

    /**
     * 更新理由选择状态
     */
    private void updateReasonSelection() {

        for (int i = 0; i < reasonCheckIcons.length; i++) {
            if (reasonCheckIcons[i] != null) {
                // INVISIBLE rather than GONE keeps each icon's space, so rows do not change width
                // when the selection moves; index -1 hides every icon.
                reasonCheckIcons[i].setVisibility(i == selectedReasonIndex ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * 更新提交按钮状态
     */
    private void updateSubmitButtonState() {
        if (layoutSubmitReport != null) {
            boolean enabled = selectedReasonIndex >= 0;
            layoutSubmitReport.setEnabled(enabled);

            // Half alpha gives the disabled submit row a dimmed look alongside setEnabled(false).
            layoutSubmitReport.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * 提交举报
     */
    private void submitReport() {
        if (selectedReasonIndex < 0) {
            ToastUtils.showShort("请选择举报理由");
            return;
        }

        // Covers types not yet loaded, e.g. a row chosen from the layout's own rows before
        // setReportTypes ran, so keys is empty; also covers an index past the fetched list. Either
        // case shows the loading toast and keeps the dialog open.
        if (reportTypeKeys.isEmpty() || selectedReasonIndex >= reportTypeKeys.size()) {
            ToastUtils.showShort("举报类型加载中，请稍后重试");
            return;
        }
        String typeKey = reportTypeKeys.get(selectedReasonIndex);
        String typeLabel = reportTypeLabels.get(selectedReasonIndex);

        // The extended listener gets the id, the key and a label with null replaced by an empty
        // string; a plain listener gets the label, falling back to the key when the label is null.
        if (listener instanceof OnDanmakuActionListenerEx) {
            ((OnDanmakuActionListenerEx) listener).onReportWithId(danmuId, typeKey, typeLabel != null ? typeLabel : "");
        } else if (listener != null) {
            listener.onReportWithReason(danmakuText, typeLabel != null ? typeLabel : typeKey);
        }

        dismiss();
    }

    private void updateUI() {

        if (tvDanmakuContent != null && danmakuText != null) {
            tvDanmakuContent.setText(danmakuText);
        }
        

        // The same row deletes for the author and reports for others, so its icon and text swap
        // here while the click handler branches on the same flag.
        if (isCurrentUser) {

            if (ivDeleteOrReport != null) {
                ivDeleteOrReport.setImageResource(R.drawable.ic_danmaku_delete);
            }
            if (tvDeleteOrReport != null) {
                tvDeleteOrReport.setText("删除");
            }
        } else {

            if (ivDeleteOrReport != null) {
                ivDeleteOrReport.setImageResource(R.drawable.ic_danmaku_report);
            }
            if (tvDeleteOrReport != null) {
                tvDeleteOrReport.setText("举报");
            }
        }
        

        updateLikeStatus();
    }

    private void updateLikeStatus() {
        if (ivLike != null && tvLike != null) {
            if (isLiked) {
                ivLike.setImageResource(R.drawable.ic_danmaku_like_liked);
                tvLike.setText("已点赞");
            } else {
                ivLike.setImageResource(R.drawable.ic_danmaku_like_normal);
                tvLike.setText("点赞");
            }
        }
    }

    /** 应用拉取的举报类型到列表选项 */
    private void updateReportTypesUI() {
        // Hides all eight rows first, so rows left over from a longer earlier list disappear; then
        // shows the first min(size, 8), e.g. five types show rows 0–4, and ten types show rows
        // 0–7, leaving the last two types unreachable.
        for (int i = 0; i < reasonLayouts.length; i++) {
            if (reasonLayouts[i] != null) {
                reasonLayouts[i].setVisibility(View.GONE);
            }
        }
        int count = Math.min(reportTypeLabels.size(), reasonLayouts.length);
        for (int i = 0; i < count; i++) {
            // A row without a label view stays hidden, since it could not show the type name.
            if (reasonLayouts[i] != null && reasonTextViews[i] != null) {
                reasonLayouts[i].setVisibility(View.VISIBLE);
                reasonTextViews[i].setText(reportTypeLabels.get(i));
            }
        }
    }

    // ==================== 公共接口方法 ====================

    public void setDanmakuContent(String content) {
        this.danmakuText = content;
        // Before onCreate the view is null; the stored text is then applied by updateUI once the
        // dialog is created.
        if (tvDanmakuContent != null) {
            tvDanmakuContent.setText(content);
        }
    }

    /** 设置弹幕元数据（id、是否已赞、是否当前用户） */
    public void setDanmakuMeta(long danmuId, boolean isLiked, boolean isCurrentUser) {
        this.danmuId = danmuId;
        this.isLiked = isLiked;
        this.isCurrentUser = isCurrentUser;
        // Refreshes the content, the delete/report row and the like row, but leaves the current
        // page unchanged.
        updateUI();
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
        updateLikeStatus();
    }

    public void setIsCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;

        // Changing ownership returns to the main page and clears any reason selection, since the
        // report page is reached only for danmaku of other users.
        showMainPage();
        updateUI();
    }

    public void setOnDanmakuActionListener(OnDanmakuActionListener listener) {
        // With a null listener, actions still update the dialog and dismiss it but notify nobody.
        this.listener = listener;
    }

    /** 设置举报类型列表（key=提交值，value=展示名称） */
    public void setReportTypes(Map<String, String> types) {
        reportTypeKeys.clear();
        reportTypeLabels.clear();
        // A null or empty map leaves both lists empty, which hides every row and makes submit show
        // the loading toast.
        if (types != null && !types.isEmpty()) {
            // The entry iteration order sets the row order, so an unordered map such as HashMap
            // gives an unpredictable row order while LinkedHashMap keeps insertion order; keys and
            // labels are appended together so their indices stay aligned.
            for (Map.Entry<String, String> e : types.entrySet()) {
                reportTypeKeys.add(e.getKey());
                reportTypeLabels.add(e.getValue());
            }
        }
        updateReportTypesUI();
        // The selection is cleared after the list changes, since the old index may now point at a
        // different type or past the end.
        selectedReasonIndex = -1;
        updateReasonSelection();
        updateSubmitButtonState();
    }
}
