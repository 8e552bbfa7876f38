/*
 * Screen for redeeming a recharge card key. It requires a logged-in user, sizes a status-bar
 * spacer, may pre-fill the key from the launching intent, and loads storefront settings that can
 * close the screen or relabel the input and button. Redeeming posts the trimmed key to the server.
 * On success it posts a LoginBean over EventBus, returns RESULT_OK and finishes; on failure it
 * shows the server's message.
 */
package cn.zentetra.vod.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.session.ApiGuard;
import app.session.RetrofitManager;
import app.session.UserSession;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.CardBuyBean;
import cn.zentetra.vod.bean.LoginBean;
import cn.zentetra.vod.bean.UcPayStorefrontBean;
import cn.zentetra.vod.ui.login.LoginActivity;

import api.VodApi;

import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import app.net.callback.LoadingSubscriber;

import exception.ApiException;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CardRedeemActivity extends BaseActivity {

    /**
     * Intent extra holding a key to pre-fill; it is read only in initView.
     */
    public static final String EXTRA_CARD_KEY = "extra_card_key";

    private EditText cardKeyInput;
    private Button redeemButton;

    public static void startBlank(Context context) {
        Intent intent = new Intent(context, CardRedeemActivity.class);
        // A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity, so the flag is added only then.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startWithCardKey(Context context, String cardKey) {
        Intent intent = new Intent(context, CardRedeemActivity.class);
        // A null or empty key leaves the input blank, since initView skips empty values.
        intent.putExtra(EXTRA_CARD_KEY, cardKey);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_card_redeem;
    }

    private int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name. If the identifier is not
        // found it returns 0, leaving the spacer with no height.
        int statusBarHeightResId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (statusBarHeightResId > 0) {
            return context.getResources().getDimensionPixelSize(statusBarHeightResId);
        }
        return 0;
    }

    @Override
    public void initView() {
        super.initView();

        // 检查登录状态
        if (!UserSession.isLoggedIn()) {
            // Without a session the screen opens login, finishes and returns before any view is
            // looked up or any request is sent.
            Toast.makeText(this, "您未登录，请先登录", Toast.LENGTH_SHORT).show();
            LoginActivity.Companion.start();
            finish();
            return;
        }

        int statusBarHeight = getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        // Gives the spacer the status bar's height so the content starts below it.
        params.height = statusBarHeight;
        statusBar.setLayoutParams(params);

        cardKeyInput = findViewById(R.id.et_card_key);
        redeemButton = findViewById(R.id.btn_redeem);

        // Pre-fill the input with a card key passed in the intent
        String cardKey = getIntent().getStringExtra(EXTRA_CARD_KEY);
        if (!TextUtils.isEmpty(cardKey)) {
            cardKeyInput.setText(cardKey);
            // Puts the cursor after the pre-filled key.
            cardKeyInput.setSelection(cardKey.length());
        }

        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(this::onBackClicked);
        redeemButton.setOnClickListener(this::onRedeemClicked);

        // 加载配置
        loadStorefront();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onRedeemClicked(View v) {
        redeem();
    }

    private void loadStorefront() {
        // Both requests build a fresh JSON service and stop silently when ApiGuard reports it
        // blocked.
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isBlocked(vodApi)) return;
        // Subscribed for this activity. A failed load leaves the layout's own hint and button text
        // in place.
        RequestSubscriber.subscribeForActivity(this,
                vodApi.getPayStorefront(), new ApiCallback<UcPayStorefrontBean>() {

            @Override
            public void onSuccess(UcPayStorefrontBean data) {
                applyStorefrontSettings(data);
            }

            @Override
            public void onError(ApiException apiException) {
                // Use default UI settings
            }
        });
    }

    private void applyStorefrontSettings(UcPayStorefrontBean data) {
        // A missing response or setting changes nothing.
        if (data == null || data.getSetting() == null) return;
        UcPayStorefrontBean.Setting setting = data.getSetting();
        // When card redemption is turned off in the settings, the user is told and the screen
        // closes.
        if (!setting.isRechargeCardEnabled()) {
            Toast.makeText(this, getString(R.string.card_redeem_disabled), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String placeholder = setting.getCardInputPlaceholder();
        if (!TextUtils.isEmpty(placeholder)) {
            cardKeyInput.setHint(placeholder);
        }
        String buttonText = setting.getCardButtonText();
        if (!TextUtils.isEmpty(buttonText)) {
            redeemButton.setText(buttonText);
        }
    }

    private void redeem() {
        // The key is trimmed, so input of only spaces counts as empty and no request is sent.
        String cardKey = cardKeyInput.getText() != null ? cardKeyInput.getText().toString().trim() : "";
        if (TextUtils.isEmpty(cardKey)) {
            Toast.makeText(this, getString(R.string.please_input_card_key), Toast.LENGTH_SHORT).show();
            return;
        }
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isBlocked(vodApi)) return;
        Map<String, Object> body = new HashMap<>();
        // The request body is a one-field map with the key under "cardKey".
        body.put("cardKey", cardKey);
        RequestSubscriber.subscribeForActivity(this,
                vodApi.redeemCardKey(body), new LoadingSubscriber<CardBuyBean>(
                        this, R.string.loading_msg, true, true) {
            @Override
            public void onSuccess(CardBuyBean data) {
                // Falls back to the local redeem_success string when the server message is null or
                // empty.
                String msg = (data != null && data.getMsg() != null && !data.getMsg().isEmpty())
                        ? data.getMsg() : CardRedeemActivity.this.getString(R.string.redeem_success);
                Toast.makeText(CardRedeemActivity.this, msg, Toast.LENGTH_SHORT).show();
                // 通知登录状态更新
                EventBus.getDefault().post(new LoginBean());
                // RESULT_OK is set before finish, so a caller that started this screen for a
                // result sees the success.
                CardRedeemActivity.this.setResult(Activity.RESULT_OK);
                CardRedeemActivity.this.finish();
            }

            @Override
            public void onError(ApiException apiException) {
                // Only a null message falls back to redeem_failed; an empty message is shown as
                // is.
                String msg = apiException.getMessage() != null ? apiException.getMessage()
                        : CardRedeemActivity.this.getString(R.string.redeem_failed);
                Toast.makeText(CardRedeemActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
