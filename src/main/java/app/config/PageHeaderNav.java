/*
 * Builds a configurable page header from JSON. The JSON comes from the ConfigStore "nav" string,
 * under pageHeaderNav and then the entry for the given page key. applyPageHeader shows or hides
 * the header views, then fills the left, center and right slots through addSlot, one after
 * another. Each slot holds either a padded icon loaded with Glide or a bold single-line title. The
 * title text is resolved per locale by resolveLocalizedText. Click actions are attached only when
 * the action name matches the page key, and for joining a watch party, only when a handler is
 * available.
 */
package app.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.LanguageManager;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.home.ExploreBackgrounds;
import cn.zentetra.vod.ui.seek.SeekActivity;
import cn.zentetra.vod.ui.settings.PlayDownloadActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 统一处理"自定义页头"导航：读取 ConfigStore 中的配置，并把左/中/右三个槽位绑定到页面根布局。
 */
public final class PageHeaderNav {

    /**
     * Receives the watchPartyJoin header action. The two-argument applyPageHeader uses the hosting
     * context as this handler when that context implements it.
     */
    public interface WatchPartyJoinHandler {
        void onWatchPartyJoinRequested();
    }

    /**
     * If the view's context does not implement the handler, null is passed on, and the
     * watchPartyJoin action then stays without a click listener.
     */
    public static boolean applyPageHeader(View root, String pageKey) {
        WatchPartyJoinHandler watchPartyJoinHandler =
                root.getContext() instanceof WatchPartyJoinHandler
                        ? (WatchPartyJoinHandler) root.getContext()
                        : null;
        return applyPageHeader(root, pageKey, watchPartyJoinHandler);
    }

    public static boolean applyPageHeader(View root, String pageKey,
                                          WatchPartyJoinHandler watchPartyJoinHandler) {
        // Returns false when the layout has no header, when config is missing, or when "enabled"
        // is absent or false. In the missing-config and disabled cases, the container and nav are
        // set to GONE first.
        View nav = root.findViewById(R.id.custom_page_header_nav);
        if (nav == null) return false;

        JSONObject navConfig = loadPageHeaderConfig(pageKey);
        boolean enabled = navConfig != null && navConfig.optBoolean("enabled", false);
        View navContainer = root.findViewById(R.id.custom_page_header_container);
        if (navContainer != null) navContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        nav.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) return false;

        // Every call clears and rebuilds all three slots, so applying the header again replaces
        // earlier views instead of stacking them.
        addSlot(root, R.id.custom_page_header_left,
                navConfig.optJSONObject("left"), pageKey, Gravity.START, watchPartyJoinHandler);
        addSlot(root, R.id.custom_page_header_center,
                navConfig.optJSONObject("center"), pageKey, Gravity.CENTER, watchPartyJoinHandler);
        addSlot(root, R.id.custom_page_header_right,
                navConfig.optJSONObject("right"), pageKey, Gravity.END, watchPartyJoinHandler);
        return true;
    }

    public static void addSlot(View root, int idRes, JSONObject item, String pageKey, int gravityH,
                               WatchPartyJoinHandler watchPartyJoinHandler) {
        // A missing slot view is skipped silently. Otherwise the slot is emptied before the item
        // is read, so a null or "hidden" item leaves it blank.
        FrameLayout slot = root.findViewById(idRes);
        if (slot == null) return;
        slot.removeAllViews();
        if (item == null) return;

        // A missing "type" counts as hidden, and any type other than icon or text also adds
        // nothing.
        String type = item.optString("type", "hidden");
        if ("hidden".equals(type)) return;

        Context context = slot.getContext();
        // White in dark mode and black otherwise. The color is used as the text color, but as an
        // icon tint only on the watchparty page.
        int iconColor = ExploreBackgrounds.isDarkMode(context) ? Color.WHITE : Color.BLACK;
        View view;
        FrameLayout.LayoutParams params;

        if ("icon".equals(type)) {
            ImageView iconView = new ImageView(context);
            iconView.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if ("watchparty".equals(pageKey)) {
                iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            view = iconView;
            String iconUrl = item.optString("iconUrl", "").trim();
            // A blank iconUrl returns before addView, so the slot stays empty and no click action
            // is attached.
            if (TextUtils.isEmpty(iconUrl)) return;
            Glide.with(slot).load(iconUrl).into(iconView);
            // A 40 dp square is pinned to the top and to its horizontal side, with a 13 dp top
            // margin and a 10 dp margin only on the START or END edge. A centered icon gets no
            // side margin.
            params = new FrameLayout.LayoutParams(dp(context, 40), dp(context, 40), gravityH | Gravity.TOP);
            params.topMargin = dp(context, 13);
            if (gravityH == Gravity.START) params.leftMargin = dp(context, 10);
            else if (gravityH == Gravity.END) params.rightMargin = dp(context, 10);
        } else if ("text".equals(type)) {
            TextView textView = new TextView(context);
            view = textView;
            textView.setText(resolveLocalizedText(context, item.opt("title")));
            textView.setTextColor(iconColor);
            textView.setTextSize(22);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(gravityH | Gravity.CENTER_VERTICAL);
            int horizontal = dp(context, 15);
            if (gravityH == Gravity.START) textView.setPadding(horizontal, 0, 0, 0);
            else if (gravityH == Gravity.END) textView.setPadding(0, 0, horizontal, 0);
            // The text view fills the slot, and its own gravity and one-sided 15 dp padding decide
            // where the title sits.
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            return;
        }

        slot.addView(view, params);

        // The "search" action works on any page. playDownload works only on the download page, and
        // watchPartyJoin only on the watchparty page with a handler. Any other value leaves the
        // view without a click listener.
        String action = item.optString("action", "none");
        if ("search".equals(action)) {
            view.setOnClickListener(PageHeaderNav::openSearch);
        } else if ("playDownload".equals(action) && "download".equals(pageKey)) {
            view.setOnClickListener(v -> openPlayDownload(context, v));
        } else if ("watchPartyJoin".equals(action)
                && "watchparty".equals(pageKey)
                && watchPartyJoinHandler != null) {
            view.setOnClickListener(v -> notifyWatchPartyJoin(watchPartyJoinHandler, v));
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 13 dp gives 35.75, which becomes 36 px.
     */
    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns null when the stored text is empty, has no pageHeaderNav object, or has no entry for
     * the page. It also returns null when parsing throws, and in every one of these cases the
     * header stays hidden.
     */
    public static JSONObject loadPageHeaderConfig(String pageKey) {
        try {
            String navText = ConfigStore.getString("nav");
            if (TextUtils.isEmpty(navText)) return null;
            JSONObject root = new JSONObject(navText);
            JSONObject pages = root.optJSONObject("pageHeaderNav");
            return pages == null ? null : pages.optJSONObject(pageKey);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void openSearch(View view) {
        ActivityUtils.startActivity(SeekActivity.class);
    }

    public static void openPlayDownload(Context context, View view) {
        PlayDownloadActivity.Companion.start(context);
    }

    public static void notifyWatchPartyJoin(WatchPartyJoinHandler handler, View view) {
        handler.onWatchPartyJoinRequested();
    }

    /**
     * For a JSONObject, the lookup order is "language-REGION", then the language alone, then
     * "default", then "". With a zh_CN locale, "zh-CN" is tried first. A plain value is turned
     * into a string, and null becomes "".
     */
    public static String resolveLocalizedText(Context context, Object raw) {
        if (raw instanceof JSONObject) {
            JSONObject texts = (JSONObject) raw;
            Locale locale = LanguageManager.INSTANCE.getLocale(context);
            String language = locale.getLanguage().toLowerCase(Locale.ROOT);
            String region = locale.getCountry().toUpperCase(Locale.ROOT);
            return texts.optString(language + "-" + region,
                    texts.optString(language, texts.optString("default", "")));
        }
        return raw != null ? String.valueOf(raw) : "";
    }
}
