/*
 * Shows the scan-to-cast tutorial screen and routes the user on to the QR scanner. onCreate styles
 * the system bars from the night-mode bit, inflates the layout and then calls initView to wire the
 * buttons. An optional button opens the trimmed value of StartSettings.getCastTitle() as a URI in
 * whatever app handles ACTION_VIEW, and it is shown only when that value is non-blank. The scan
 * button starts QrScanActivity with the scan-type extra set to "cast" and then closes this screen.
 */
package cn.zentetra.vod.ui.play;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.annotation.Nullable;
import app.config.StartSettings;
import cn.zentetra.vod.ui.qrcode.QrScanActivity;
import cn.zhuzhumeiju.android.R;

import com.blankj.utilcode.util.BarUtils;

/**
 * 扫码投屏教程页
 */
public class ScanCastTutorialActivity extends AppCompatActivity {

    /**
     * Sent as a key/value extra pair on the QrScanActivity intent built in onStartScanClick.
     */
    public static final String EXTRA_SCAN_TYPE = "scan_type";
    public static final String SCAN_TYPE_CAST = "cast";

    public static void start(Context context) {
        Intent intent = new Intent(context, ScanCastTutorialActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏背景透明
        BarUtils.setStatusBarColor(this, android.graphics.Color.TRANSPARENT);
        // 设置导航栏背景颜色
        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, cn.zentetra.vod.R.color.color_system_bar));

        // 判断当前主题是否为暗色
        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean isLightIcon = !isDarkMode;

        // 非暗色主题使用深色系统栏图标
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (isLightIcon) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // 导航栏图标颜色
        if (isLightIcon) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // The layout must be inflated before initView, because every findViewById call there
        // returns null without it.
        setContentView(cn.zentetra.vod.R.layout.activity_scan_cast_tutorial);

        initView();
    }

    public final void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);

        TextView btnOpsCastTutorial = findViewById(cn.zentetra.vod.R.id.btn_open_ops_cast_tutorial);
        String castTitle = StartSettings.getCastTitle();
        // A value made only of spaces counts as empty, so the button is hidden rather than left to
        // open an empty URI.
        if (castTitle != null && !castTitle.trim().isEmpty()) {
            btnOpsCastTutorial.setVisibility(View.VISIBLE);
            btnOpsCastTutorial.setOnClickListener(v -> openUrl(castTitle, v));
        } else {
            btnOpsCastTutorial.setVisibility(View.GONE);
        }

        findViewById(cn.zentetra.vod.R.id.btn_start_scan).setOnClickListener(this::onStartScanClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void openUrl(final String url, View view) {
        try {
            // Any failure, such as no app being able to handle the parsed URI, is swallowed, so
            // the tap then does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            startActivity(intent);
        } catch (Exception e) {
            // 忽略打开失败
        }
    }

    private void onStartScanClick(View view) {
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.putExtra(EXTRA_SCAN_TYPE, SCAN_TYPE_CAST);
        startActivity(intent);
        // Finishing after the launch means Back from the scanner skips this tutorial.
        finish();
    }
}
