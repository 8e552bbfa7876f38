/*
 * Shows one tutorial whose texts arrive only through intent extras. start packs an optional page
 * title, a tutorial title and HTML content; onCreate inflates the layout, styles the system bars,
 * binds the views in initView and then fills them in populateFromIntent. That order is required,
 * because populateFromIntent writes to the fields that initView assigns. A missing page title
 * falls back to a string resource, and a missing title or content leaves the layout's own text in
 * place.
 */
package cn.zentetra.vod.ui.play;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.Nullable;
import cn.zentetra.vod.R;

/**
 * 教程详情页
 */
public class TutorialDetailActivity extends AppCompatActivity {

    public static final String EXTRA_PAGE_TITLE = "extra_page_title";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CONTENT = "extra_content";

    public TextView titleView;
    public TextView tutorialTitleView;
    public TextView tutorialContentView;

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Passing a null page title leaves that extra out, so the default page-title string is shown.
     */
    public static void start(Context context, String title, String content) {
        start(context, null, title, content);
    }

    public static void start(Context context, @Nullable String pageTitle, String title, String content) {
        Intent intent = new Intent(context, TutorialDetailActivity.class);
        // A blank page title is never stored, and a non-blank one is stored trimmed, so " Help "
        // arrives as "Help".
        if (pageTitle != null && !pageTitle.trim().isEmpty()) {
            intent.putExtra(EXTRA_PAGE_TITLE, pageTitle.trim());
        }
        // Title and content are always put, even when null; getStringExtra then returns null and
        // populateFromIntent skips that view.
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        context.startActivity(intent);
    }

    public final void initView() {
        titleView = findViewById(R.id.tv_title);
        tutorialTitleView = findViewById(R.id.tv_tutorial_title);
        tutorialContentView = findViewById(R.id.tv_tutorial_content);

        // 返回按钮
        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_detail);

        applyWindowStyle();
        initView();
        populateFromIntent();
    }

    public final void applyWindowStyle() {
        Window window = getWindow();
        // Both bars take this one colour, so the icon flags below are set or cleared as a pair.
        int statusBarColor = androidx.core.content.ContextCompat.getColor(this, R.color.color_surface_elevated);
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(statusBarColor);

        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        View decorView = window.getDecorView();
        // Reading the current flags first keeps every bit other than the two light-bar bits.
        int flags = decorView.getSystemUiVisibility();
        if (isDarkMode) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public final void populateFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String pageTitle = intent.getStringExtra(EXTRA_PAGE_TITLE);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (titleView != null) {
            // The page title is checked and trimmed again here, because an intent built without
            // start can carry a blank value.
            if (pageTitle != null && !pageTitle.trim().isEmpty()) {
                titleView.setText(pageTitle.trim());
            } else {
                titleView.setText(R.string.tutorial_detail_page_title);
            }
        }
        if (title != null) {
            tutorialTitleView.setText(title);
        }
        if (content != null) {
            // The content is parsed as HTML in compact mode, where block elements are split by
            // single newlines, so "<p>Open</p><p>Scan</p>" becomes two lines.
            Spanned spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
            tutorialContentView.setText(spanned);
        }
    }
}
