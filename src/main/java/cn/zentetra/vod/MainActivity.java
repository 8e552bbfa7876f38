/*
 * Hosts the app's eight tab fragments in one container and builds the bottom navigation bar at
 * runtime from the "nav" JSON held in ConfigStore. readNavConfig feeds getNavItems, which feeds
 * buildNavBar; buildNavBar makes one TextView per item through createTabView, and applyTabStyle
 * and loadTabIcon style each of those views. Every selection, whether from a tap, an event, an
 * intent extra or restored state, goes through switchToTab. switchToTab turns a view into a TAB_*
 * index, updates the selected state and colours, and shows the fragment in the matching
 * tabFragments slot. The static currentTab is the shared selection: it is saved in the instance
 * state, and onResume rebuilds the bar against it every time. Deep links arrive three ways: the
 * launch intent, handled after layout; onNewIntent; and clipboard text, checked whenever the
 * window has focus.
 */
package cn.zentetra.vod;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import app.config.ConfigStore;
import app.config.MaintenanceChecker;
import app.config.StartSettings;
import app.config.ThemeUtils;
import app.session.DeepLinks;
import app.session.LanguageManager;
import app.session.ToastUtils2;
import app.session.UserSession;

import com.bumptech.glide.request.transition.Transition;

import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.bean.AppUpdateBean;
import cn.zentetra.vod.bean.LanguageChangeEvent;
import cn.zentetra.vod.bean.OpenLibraryEvent;
import cn.zentetra.vod.bean.OpenRecommendEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.down.DownloadFragment;
import cn.zentetra.vod.ui.home.HomeFragment;
import cn.zentetra.vod.ui.invite.InviteWebFragment;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.maintenance.MaintenanceModeActivity;
import cn.zentetra.vod.ui.play.NewPlayActivity;
import cn.zentetra.vod.ui.rank.RankFragment;
import cn.zentetra.vod.ui.screen.Library2Fragment;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;
import cn.zentetra.vod.ui.user.UserFragment;
import cn.zentetra.vod.ui.web.CustomNavWebFragment;
import cn.zentetra.vod.ui.widget.AppUpdateDialog;
import cn.zentetra.vod.watchparty.WatchPartyDeepLink;
import cn.zentetra.vod.watchparty.WatchPartyJoinLink;
import cn.zentetra.vod.watchparty.WatchPartyLobbyActivity;
import cn.zentetra.vod.watchparty.WatchPartyLobbyFragment;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主入口，底部导航切换 Tab
 *
 * ====== 导航栏 JSON 字段（ConfigStore key: "nav"）======
 *
 * 字段说明：
 *
 *   bottomNavStyle  字符串  底部导航显示样式，可选值：
 *                            "image"      → 仅图标（没有图标时显示文字）
 *                            "textImage"  → 图标 + 文字
 *                            "text"       → 仅文字（默认）
 *   bottomNavItems  数组    底部导航项配置列表（见下）
 *   showHomeTab / showLibraryTab / showDownloadTab / showMineTab
 *                   布尔    旧字段兼容（bottomNavItems 为空时决定各 Tab 是否显示）
 *   homeTabText / homeTabIcon 等
 *                           旧字段兼容的标题与图标（仅在 bottomNavItems 为空时生效）
 *
 * BottomNavItem 子项字段：
 *
 *   key       字符串  必填，标识符，可选值："home" / "library" / "download" / "mine" /
 *                     "watchparty" / "ranking" / "invite" / "webview"
 *   title     字符串或对象  选项标题；为对象时根据当前语言匹配（优先级：<语言代码>-<国家> → <语言代码> → default），
 *                           为空时使用内置标题
 *   iconUrl   字符串  图标 URL
 *   url       字符串  webview 项的网页地址，须为 http/https
 *   enabled   布尔    是否显示该选项，true=显示 / false=隐藏
 *
 * 最简示例（仅文字模式）：
 * {
 *   "bottomNavStyle": "text",
 *   "bottomNavItems": [
 *     {"key": "home",     "title": {"default": "首页"}, "enabled": true},
 *     {"key": "library",  "title": {"default": "片库"}, "enabled": true},
 *     {"key": "download", "title": {"default": "下载"}, "enabled": true},
 *     {"key": "mine",     "title": {"default": "我的"}, "enabled": true}
 *   ]
 * }
 *
 * 多语言示例：
 * {
 *   "title": {
 *     "zh-CN": "首页",
 *     "en-US": "Home",
 *     "ja-JP": "ホーム",
 *     "default": "首页"
 *   }
 * }
 */
public class MainActivity extends BaseActivity implements BaseMainFragment.OnShowHomeListener {
    /**
     * Tag passed to LogUtils for the update and deep-link log lines in this activity.
     */
    private static final String TAG = "MainActivity";
    /**
     * Set to this in onCreate; it is an instance field, not a static one.
     */
    public MainActivity instance;
    // ===== 基础配置 / 常量 =====
    public static final int DEFAULT_TAB_INDEX = 1;
    /**
     * Two taps on the same non-special tab count as a double tap when they are under 300 ms apart.
     * For example, taps at 1000 ms and 1250 ms differ by 250 ms, so the second tap triggers a
     * refresh.
     */
    public static final long DOUBLE_TAP_INTERVAL_MS = 300L;
    /**
     * Minimum gap, measured with SystemClock.uptimeMillis, between two library scroll-to-top
     * events sent by double taps.
     */
    public static final long REFRESH_INTERVAL_MS = 600L;
    /**
     * Each TAB_* value is both an index into tabFragments and the position of that fragment in the
     * loadMultipleRootFragment call. getTabView and getTabIndex convert between these indices and
     * nav views, so the three places must stay in step.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_DOWNLOAD = 1;
    public static final int TAB_LIBRARY = 2;
    public static final int TAB_MINE = 3;
    public static final int TAB_RANKING = 4;
    public static final int TAB_INVITE = 5;
    public static final int TAB_WEBVIEW = 6;
    public static final int TAB_WATCHPARTY = 7;
    /**
     * Bundle key under which onSaveInstanceState stores the resolved currentTab, and which
     * onCreate reads back.
     */
    public static final String KEY_SELECTED_TAB = "key_main_selected_tab";

    // ===== 状态 / 数据缓存 =====
    public AppUpdateDialog updateDialog;
    /**
     * Static, so the selection outlives a recreated activity in the same process; it starts at 0,
     * which is TAB_HOME. It always holds the index switchToTab actually resolved, not the one that
     * was requested.
     */
    public static int currentTab; // 当前选中的 Tab 索引
    // 动态导航单项存储（TextView 形式）
    public final LinkedHashMap<String, TextView> tabViews = new LinkedHashMap<>();
    // ===== Tab 视图引用（固定 Tab 快捷引用）=====
    public TextView homeTab, downloadTab, libraryTab, mineTab;
    // ===== 导航状态 =====
    public TextView currentTabView; // 当前选中的按钮
    /**
     * Wall-clock time of the last single tap; it is reset to 0 after a double tap so that a third
     * quick tap starts a new pair.
     */
    public long lastTapTime = 0; // 用于双击检测
    /**
     * Uptime of the last library scroll-to-top post, used with REFRESH_INTERVAL_MS to throttle
     * that post.
     */
    public long lastRefreshTime = 0;
    // ===== 多 Fragment 缓存 =====
    public SupportFragment[] tabFragments = new SupportFragment[8];
    // ===== 权限相关常量 =====
    public String[] mPermissionList = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Scratch list rebuilt on each requestStoragePermissions call; it holds only the permissions
     * not yet granted.
     */
    public List<String> mmPermissionList = new ArrayList<>();
    // ===== 震动反馈 =====
    public Vibrator vibrator;
    /**
     * Holds "invite" while the user is sent to login from the invite tab; onResume consumes it
     * once a session exists and the invite tab is present.
     */
    public String pendingTabKey;
    // ===== Tab 视图容器 =====
    public LinearLayout navContainer;
    /**
     * navItemsLayout receives the generated tab TextViews, while navContainer is the view whose
     * bottom margin tracks the navigation-bar inset.
     */
    public LinearLayout navItemsLayout;
    // ===== 导航样式 / 配置 =====
    public String navStyle = "text"; // 默认样式：文本
    // ===== 剪贴板深链处理状态 =====
    public String lastClipboardText = "";
    /**
     * When true, checkClipboardDeepLink returns before reading the clipboard.
     */
    public boolean clipboardChecksDisabled;
    // ===== 退出提示相关 =====
    public Long lastBackPressTime = 0L;
    /**
     * Adds the fragment to the given container in the caller's transaction, skipping null;
     * committing the transaction is left to the caller.
     */
    public final void addFragment(int containerViewId, SupportFragment fragment, FragmentTransaction transaction){
        if (fragment != null) {
            transaction.add(containerViewId, fragment);
        }
    }
    /**
     * Adds every non-null fragment of the array to one container within the caller's transaction.
     */
    public final void addAllFragments(SupportFragment[] fragments, FragmentTransaction transaction, int containerViewId){
        for (SupportFragment fragment : fragments) {
            if (fragment != null) {
                transaction.add(containerViewId, fragment);
            }
        }
    }
    /**
     * Queues a hide for every non-null fragment in the caller's transaction, leaving the commit to
     * the caller.
     */
    public final void hideAllFragments(SupportFragment[] fragments, FragmentTransaction fragmentTransaction){
        for (SupportFragment fragment : fragments) {
            if (fragment != null) {
                fragmentTransaction.hide(fragment);
            }
        }
    }

    /**
     * Sets the view's bottom margin to the navigation-bar inset, so the nav bar sits above the
     * system navigation area while the window draws edge to edge. The insets are returned
     * unconsumed, so child views still receive them. The cast requires the view's layout params to
     * be MarginLayoutParams.
     */
    public static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat ins){
        ins.getInsets(WindowInsetsCompat.Type.statusBars());
        // Only the bottom edge of the navigation-bar insets is used; for example, a 48 px gesture
        // area gives a bottomMargin of 48.
        Insets nav = ins.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.bottomMargin = nav.bottom;
        v.setLayoutParams(lp);
        return ins;
    }
    /**
     * Treats a title as generic when it is null, blank, equal to the fallback ignoring case, or
     * one of the built-in Chinese or English tab labels. For example, " Home " is trimmed to
     * "Home" and matches. getLocalizedNavText replaces a generic title with the localized string
     * resource.
     */
    public final boolean isGenericTitle(String t, String fallback){
        if (t == null) return true;
        String s = t.trim();
        return s.isEmpty()
                || s.equalsIgnoreCase(fallback)
                || "首页".equals(s) || "片库".equals(s) || "下载".equals(s) || "我的".equals(s) || "首頁".equals(s)
                || "Home".equalsIgnoreCase(s) || "Library".equalsIgnoreCase(s) || "Download".equalsIgnoreCase(s)
                || "Mine".equalsIgnoreCase(s) || "Me".equalsIgnoreCase(s) || "Profile".equalsIgnoreCase(s);
    }
    @Override
    public void showHomeTab() {
        // Called by child fragments through BaseMainFragment.OnShowHomeListener; the switch is
        // animated like a user tap.
        switchToTab(TAB_HOME, true);
    }
    @Override
    public int getLayoutResID() { return R.layout.activity_main; }

    @Override
    public void initView() {
        // 查找底部导航容器
        findNavViews();
        // The method reference keeps the nav container's bottom margin updated each time window
        // insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(navContainer,
            MainActivity::applyBottomInset);
        // 读取导航配置并构建底部导航
        reloadNavConfig();
        // Reapplies the tab taken from saved state or the open_tab extra, without animation;
        // switchToTab falls back to the first visible tab if that tab is absent.
        switchToTab(currentTab, false);
        // 解析启动携带的深链数据（如分享的链接）
        navContainer.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.handleLaunchIntent(MainActivity.this, MainActivity.this.getIntent());
            }
        });
        // Runs after the bar is built, so downloadTab already points at the newly created view, or
        // at null if there is no download item.
        updateDownloadTabVisibility();
    }
    public final void findNavViews() {
        navContainer = (LinearLayout) findViewById(R.id.bottom_nav_container);
        navItemsLayout = (LinearLayout) findViewById(R.id.bottom_nav_items);
    }
    /**
     * Same as applyTabStyle with defaultIconRes 0, so a tab styled through here has no local icon
     * to fall back on.
     */
    public final void setTabContent(TextView view, String text, String iconUrl, boolean isFixedStyle) {
        // 等同于下方带 defaultIconRes 的方法，不使用本地默认图标
        applyTabStyle(view, text, iconUrl, isFixedStyle, 0);
    }
    public final void applyTabStyle(TextView view, String text, String iconUrl, boolean isFixedStyle, int defaultIconRes) {
        // Fixed-style tabs are always drawn as text, whatever bottomNavStyle the config sets.
        String style = isFixedStyle ? "text" : navStyle;
        boolean hasUrl = !TextUtils.isEmpty(iconUrl);
        // 传入了默认本地图标资源时同样视为有图标，防止出现空白按钮
        boolean hasValidIcon = hasUrl || (defaultIconRes != 0);

        // In image mode the text is emptied and its size set to 0, so only the 28dp top compound
        // drawable takes space; the 8dp downward shift visually centres the icon in the bar.
        if ("image".equals(style)) {
            // 图标整体下移 8dp
            view.setText("");
            view.setTextSize(0);
            view.setIncludeFontPadding(false);
            view.setCompoundDrawablePadding(0);
            view.setTranslationY(dpToPx(8));
            loadTabIcon(view, iconUrl, dpToPx(28), defaultIconRes);
            // 纯图模式：没有任何图标时回退显示文字
            if (!hasValidIcon) {
                view.setText(text);
                view.setTextSize(20);
                view.setIncludeFontPadding(true);
                view.setTranslationY(0);
            }
        } else if ("textImage".equals(style)) {
            view.setText(text);
            view.setTextSize(11);
            view.setIncludeFontPadding(false);
            view.setCompoundDrawablePadding(dpToPx(2));
            view.setTranslationY(dpToPx(7));
            loadTabIcon(view, iconUrl, dpToPx(22), defaultIconRes);
        } else { // "text"
            view.setText(text);
            view.setTextSize(20);
            view.setIncludeFontPadding(true);
            view.setCompoundDrawablePadding(0);
            view.setTranslationY(0);
            view.setTag(null);
            view.setCompoundDrawables(null, null, null, null);
        }
    }
    /**
     * Returns null for a dynamic tab whose key is not in the current bar; any unknown index falls
     * through to homeTab, which is itself null when the config has no home item.
     */
    public final TextView getTabView(int tabIndex) {
        switch (tabIndex) {
            case TAB_DOWNLOAD:
                return downloadTab;
            case TAB_LIBRARY:
                return libraryTab;
            case TAB_MINE:
                return mineTab;
            case TAB_RANKING:
                return tabViews.get("ranking");
            case TAB_INVITE:
                return tabViews.get("invite");
            case TAB_WEBVIEW:
                return tabViews.get("webview");
            case TAB_WATCHPARTY:
                return tabViews.get("watchparty");
            case TAB_HOME:
            default:
                return homeTab;
        }
    }
    // 规范化提取页签索引，兼容预设与动态添加的两种状态
    public final int getTabIndex(View view) {
        // Dynamic tabs are identified by the keyed tag set in createTabView; the fixed tabs are
        // matched by reference. Anything else, including a null view, "home" or an unknown key,
        // resolves to TAB_HOME.
        Object tag = view == null ? null : view.getTag(R.id.bottom_nav_items);
        if ("ranking".equals(tag)) return TAB_RANKING;
        if ("invite".equals(tag)) return TAB_INVITE;
        if ("webview".equals(tag)) return TAB_WEBVIEW;
        if ("watchparty".equals(tag)) return TAB_WATCHPARTY;
        if (view == downloadTab) return TAB_DOWNLOAD;
        if (view == libraryTab) return TAB_LIBRARY;
        if (view == mineTab) return TAB_MINE;
        return TAB_HOME;
    }
    // ===== 权限处理：收集并申请存储相关权限 =====
    public final void requestStoragePermissions() {
        // The scratch list is cleared first, so permissions collected by an earlier call are not
        // requested again.
        mmPermissionList.clear();
        // 逐项检查权限，避免重复请求已授权权限
        for (int i = 0; i < mPermissionList.length; i++) {
            // Only permissions that are not currently granted are collected; if all are granted,
            // no system dialog is shown.
            if (ContextCompat.checkSelfPermission(this, mPermissionList[i]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                mmPermissionList.add(mPermissionList[i]);
            }
        }
        if (!mmPermissionList.isEmpty()) {
            // 需要申请的权限保存到数组
            String[] permissions = mmPermissionList.toArray(new String[mmPermissionList.size()]);
            // 弹出系统请求权限窗口，参数一：Activity；参数二：权限数组；参数三：请求码
            ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only delegates to the superclass; this activity does not act on the grant results
        // itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // 设置页签图标，不带本地默认图标
    public final void setTabIcon(TextView textView, String iconUrl, int sizeDp) {
        // Loads an icon with no local fallback; sizeDp is used as a pixel size, as in loadTabIcon.
        loadTabIcon(textView, iconUrl, sizeDp, 0);
    }
    /**
     * Callers pass a size already converted with dpToPx, and that value becomes the drawable
     * bounds in pixels. The existing drawable is removed up front, so the view has no icon until a
     * fallback is applied or the remote image arrives.
     */
    public final void loadTabIcon(TextView textView, String iconUrl, int sizeDp, int defaultIconRes) {
        textView.setCompoundDrawables(null, null, null, null);
        // The plain tag records which URL this view currently expects; a later restyle overwrites
        // it, and the Glide callback uses it to ignore outdated results.
        textView.setTag(iconUrl);
        if (TextUtils.isEmpty(iconUrl)) {
            // 没有 URL 时使用本地默认图标资源
            if (defaultIconRes != 0) {
                Drawable fallback = ContextCompat.getDrawable(this, defaultIconRes);
                if (fallback != null) {
                    fallback.setBounds(0, 0, sizeDp, sizeDp);
                    textView.setCompoundDrawables(null, fallback, null, null);
                }
            }
            return;
        }
        // Glide.with(this) ties the request to the activity lifecycle, so the request is stopped
        // and cleared when the activity is destroyed.
        com.bumptech.glide.Glide.with(this)
                        .load(iconUrl)
                        .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // 仅当视图仍对应该 URL 时才设置图标
                                Object currentTag = textView.getTag();
                                // A load finishing after the view was restyled, for example after
                                // switching to text mode (tag null) or to another URL, is dropped
                                // rather than showing the wrong icon.
                                if (currentTag instanceof String && iconUrl.equals(currentTag)) {
                                    resource.setBounds(0, 0, sizeDp, sizeDp);
                                    textView.setCompoundDrawables(null, resource, null, null);
                                }
                            }
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // When Glide clears the target, the drawable is removed so the
                                // view no longer holds the released image.
                                textView.setCompoundDrawables(null, null, null, null);
                            }
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                textView.setCompoundDrawables(null, null, null, null);
                            }
                        });
    }
    // ===== 读取/解析导航配置（ConfigStore 中的 JSON）=====
    public final JSONObject readNavConfig() {
        // Returns null for a missing, blank or malformed "nav" value, so callers treat every such
        // case as the default text-style legacy bar.
        try {
            // 从 ConfigStore 读取键为 "nav" 的 JSON
            String json = ConfigStore.getConfig("nav");
            if (json == null || json.trim().isEmpty()) return null;
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
    // ===== 从配置构建底部导航条 =====
    public final void buildNavBar(JSONObject nav) {
        // Without the items layout there is nothing to build into, so the stored references and
        // the current selection are left untouched.
        if (navItemsLayout == null) return;
        // All old views and shortcut references are dropped before rebuilding, so nothing keeps
        // pointing at a removed TextView.
        navItemsLayout.removeAllViews();
        tabViews.clear();
        homeTab = downloadTab = libraryTab = mineTab = null; // 清空固定快捷引用
        List<JSONObject> items = getNavItems(nav);
        // 过滤禁用项
        List<JSONObject> enabledItems = new ArrayList<>();
        for (JSONObject item : items) {
            // An item with no "enabled" field counts as enabled.
            if (!item.optBoolean("enabled", true)) continue;
            String key = item.optString("key", "");
            // A download item is also dropped when StartSettings disables downloads, whatever the
            // config says.
            if ("download".equals(key) && !StartSettings.isDownloadEnabled()) continue;
            // A webview item is only shown when its url is http or https and has a host; see
            // isHttpUrl.
            if ("webview".equals(key) && !isHttpUrl(item.optString("url", ""))) continue;
            enabledItems.add(item);
        }
        // If every item was filtered out, a single home item is added, so the bar and switchToTab
        // always have at least one tab.
        if (enabledItems.isEmpty()) {
            enabledItems.add(createNavItem("home", "首页", true));
        }
        // 不超过 4 项时均分宽度，否则每项固定宽度
        boolean spaced = enabledItems.size() <= 4;
        // Four or fewer items stretch the row across the parent and share it by weight; with five
        // or more, the row wraps its 88dp-wide children. The FrameLayout.LayoutParams type
        // requires the parent to be a FrameLayout.
        navItemsLayout.setLayoutParams(new FrameLayout.LayoutParams(
                spaced ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        for (JSONObject item : enabledItems) {
            createTabView(item, spaced);
        }

        // 为网页 Tab 设置地址
        for (JSONObject item : enabledItems) {
            // The webview fragment gets the configured URL on each rebuild; with several webview
            // items, the last one's URL is the one that remains.
            String key = item.optString("key", "");
            if ("webview".equals(key)) {
                SupportFragment fragment = tabFragments[TAB_WEBVIEW];
                if (fragment instanceof CustomNavWebFragment) {
                    ((CustomNavWebFragment) fragment).setUrl(item.optString("url", ""));
                }
            }
        }
        // The previous view was removed from the layout, so it is forgotten here; switchToTab then
        // selects currentTab, or the first visible tab, without animating a deselect of a detached
        // view.
        currentTabView = null;
        switchToTab(currentTab, false);
    }
    /**
     * Builds one tab from a config item. It stores the key in a keyed tag, wires the click
     * listener with the item captured, and registers the view in tabViews and the fixed shortcut
     * fields.
     */
    public final void createTabView(JSONObject item, boolean spaced) {
        String key = item.optString("key", "");

        // 创建 TextView 作为导航项
        TextView tv = new TextView(this);
        // 均分宽度或固定 88dp 宽度
        LinearLayout.LayoutParams lp = spaced ?
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f) :
                new LinearLayout.LayoutParams(dpToPx(88), ViewGroup.LayoutParams.MATCH_PARENT);

        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        // Starts in the same grey that updateTabColors uses for unselected tabs, so a new tab
        // looks right before the colours are reapplied.
        tv.setTextColor(ColorStateList.valueOf(Color.parseColor("#9AA0A6")));
        tv.setTextSize(20);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setClickable(true);
        tv.setFocusable(true);

        // Only the watchparty tab has a built-in icon, used when its iconUrl is empty.
        int defaultIconRes = "watchparty".equals(key) ? R.drawable.ic_playinfo_watch_party : 0;

        // 应用样式设置
        applyTabStyle(tv, getNavLabel(item), item.optString("iconUrl", ""), false, defaultIconRes);

        // 存储元数据
        tv.setTag(R.id.bottom_nav_items, key);
        // The lambda captures this item's JSON, so onTabClick reads the key from the config rather
        // than from the view.
        tv.setOnClickListener(v -> onTabClick((TextView) v, item));
        navItemsLayout.addView(tv);
        // A duplicate key replaces the earlier map entry while keeping that entry's original
        // position, but both views stay in the layout; only the later one receives colour updates
        // and lookups.
        tabViews.put(key, tv);
        // 关联快捷访问页签成员
        if ("home".equals(key)) homeTab = tv;
        else if ("library".equals(key)) libraryTab = tv;
        else if ("download".equals(key)) downloadTab = tv;
        else if ("mine".equals(key)) mineTab = tv;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the start configuration on each resume, before the maintenance check and the
        // nav rebuild that depend on it.
        App.applyStartConfig(App.startBean);
        // During maintenance the maintenance screen is started and everything else in this resume
        // is skipped.
        if (MaintenanceModeActivity.isMaintenanceActive()) {
            startActivity(new Intent(this, MaintenanceModeActivity.class));
            return;
        }
        // 每次恢复界面时重新读取导航配置，适应远程配置的变化
        reloadNavConfig();
        // Runs after the rebuild, so it acts on the fresh download view.
        updateDownloadTabVisibility();
        // 登录后回到邀请中心
        if ("invite".equals(pendingTabKey) && UserSession.hasSession() && tabViews.containsKey("invite")) {
            // Cleared before switching, so the pending invite redirect happens once per login.
            pendingTabKey = null;
            switchToTab(TAB_INVITE, false);
            SupportFragment f = tabFragments[TAB_INVITE];
            if (f instanceof InviteWebFragment) {
                ((InviteWebFragment) f).loadIfNeeded();
            }
        }
        // If the selected tab has become hidden, for example because downloads were turned off,
        // the selection moves to home, or to the first visible tab when home is missing.
        if (currentTabView != null && currentTabView.getVisibility() != View.VISIBLE) {
            switchToTab(TAB_HOME, false);
        }
        // 刷新用户资料
        UserSession.refreshUserProfile(this);
        MaintenanceChecker.checkMaintenance(this);
        // 窗口未获得焦点时，等焦点处理后再检测剪贴板
        if (hasWindowFocus()) {
            // Clipboard contents are checked only while the window has focus; the Android platform
            // limits clipboard access to the focused app.
            checkClipboardDeepLink();
        } else if (getWindow() != null && getWindow().getDecorView() != null) {
            // Without focus yet, the check is queued on the decor view; it still exits early if
            // focus has not arrived by then, and onWindowFocusChanged repeats it.
            getWindow().getDecorView().post(this::checkClipboardDeepLink);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus is the point at which the clipboard can be read, so each focus gain
        // re-checks it for a watch party link.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            checkClipboardDeepLink();
        }
    }
    /**
     * navStyle is set before buildNavBar because applyTabStyle reads it for every non-fixed tab.
     */
    public final void reloadNavConfig() {
        JSONObject nav = readNavConfig();
        // A missing config or a missing bottomNavStyle both give "text".
        navStyle = nav != null ? nav.optString("bottomNavStyle", "text") : "text";
        buildNavBar(nav);
    }


    /**
     * Recreating the activity rebuilds the views, so tab titles are resolved again under the new
     * locale; currentTab survives because it is static and also saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLanguageChangeEvent(LanguageChangeEvent event) {
        recreate();
    }
    // ====== LIFECYCLE & UTILS ======
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base setup first, then registers for events, sets up the window, restores the
        // tab and prepares the fragments.
        super.onCreate(savedInstanceState);
        // Registration comes before the fragments exist, so a sticky open-tab event delivered at
        // registration may find no visible tab and return early in switchToTab.
        EventBus.getDefault().register(this);
        instance = this;
        // 设置状态栏和导航栏样式（沉浸式）
        Window window = getWindow();
        // Transparent system bars plus the layout flags let the content draw behind them;
        // applyBottomInset then pushes the nav bar back above the navigation area.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
        // 初始化震动器
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Saved state has priority over the open_tab extra; with neither, currentTab keeps its
        // static value.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(KEY_SELECTED_TAB, currentTab);
        } else if (getIntent() != null && getIntent().hasExtra("open_tab")) {
            currentTab = getIntent().getIntExtra("open_tab", 0);
        }
        // 申请存储权限（若尚未授予）
        requestStoragePermissions();
        // 检查是否已有 HomeFragment 已经添加（避免重复加入 Fragment）
        if (findFragment(HomeFragment.class) == null) {
            // 首次加载：初始化所有子 Fragment
            tabFragments[TAB_HOME] = HomeFragment.newInstance();
            // Each slot index equals its TAB_* constant, and the fragments are passed to
            // loadMultipleRootFragment in that same order, with currentTab choosing the one shown
            // first.
            tabFragments[TAB_DOWNLOAD] = DownloadFragment.newInstance();
            tabFragments[TAB_LIBRARY] = Library2Fragment.newInstance();
            tabFragments[TAB_MINE] = UserFragment.newInstance();
            tabFragments[TAB_RANKING] = RankFragment.newInstance();
            tabFragments[TAB_INVITE] = InviteWebFragment.newInstance();
            tabFragments[TAB_WEBVIEW] = CustomNavWebFragment.newInstance();
            tabFragments[TAB_WATCHPARTY] = WatchPartyLobbyFragment.newInstance();
            // 绑定多 Fragment 切换容器
            loadMultipleRootFragment(R.id.fl_main_container, currentTab,
                    tabFragments[TAB_HOME],
                    tabFragments[TAB_DOWNLOAD],
                    tabFragments[TAB_LIBRARY],
                    tabFragments[TAB_MINE],
                    tabFragments[TAB_RANKING],
                    tabFragments[TAB_INVITE],
                    tabFragments[TAB_WEBVIEW],
                    tabFragments[TAB_WATCHPARTY]);
        } else {
            // 复用 FragmentManager 中已存在的 Fragment 实例
            tabFragments[TAB_HOME] = findFragment(HomeFragment.class);
            // After recreation the existing fragments are looked up by class; this relies on each
            // class being added once, which the first-load branch ensures.
            tabFragments[TAB_DOWNLOAD] = findFragment(DownloadFragment.class);
            tabFragments[TAB_LIBRARY] = findFragment(Library2Fragment.class);
            tabFragments[TAB_MINE] = findFragment(UserFragment.class);
            tabFragments[TAB_RANKING] = findFragment(RankFragment.class);
            tabFragments[TAB_INVITE] = findFragment(InviteWebFragment.class);
            tabFragments[TAB_WEBVIEW] = findFragment(CustomNavWebFragment.class);
            tabFragments[TAB_WATCHPARTY] = findFragment(WatchPartyLobbyFragment.class);
        }
        // Makes sure search suggestions exist before any tab fragment uses them.
        ensureHotKeywords();
        // Shows the update dialog at most once per open dialog; see checkAppUpdate.
        checkAppUpdate();

    }

    /**
     * 确保搜索热词非空：优先使用启动配置中的热词，否则使用内置热词。
     */
    public final void ensureHotKeywords() {
        // Fills App.searchHotWords in three steps: an empty list if it is null, then the start
        // config's words if the list is empty, then four built-in words if it is still empty.
        if (App.searchHotWords == null) {
            App.searchHotWords = new ArrayList<>();
        }
        if (App.searchHotWords.isEmpty() && App.startBean != null
                && App.startBean.getHotWords() != null) {
            // The list from startBean is assigned by reference, not copied.
            App.searchHotWords = App.startBean.getHotWords();
        }
        // Covers both a missing start config and a start config whose hot word list is empty.
        if (App.searchHotWords.isEmpty()) {
            App.searchHotWords.add("热门电影");
            App.searchHotWords.add("热门电视剧");
            App.searchHotWords.add("最新上映");
            App.searchHotWords.add("经典影片");
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed while the activity still exists, so its window is not left
        // attached to a destroyed activity.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        MaintenanceChecker.cancelCheck();
        super.onDestroy();
        // Unregistering from EventBus comes last, after the superclass teardown.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits only when pressed again within 2000 ms. For example, a press at t=0 shows the
        // toast, a press at 1500 ms exits, and a press at 2500 ms would just show the toast again.
        // The first press always shows the toast, because lastBackPressTime starts at 0.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 两秒内再次按返回键才退出
            if (System.currentTimeMillis() - lastBackPressTime <= 2000L) {
                // onBackPressedSupport is the fragmentation library's back handling, so an open
                // child fragment stack is popped before the activity finishes.
                super.onBackPressedSupport();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils2.showShort(this, "再次返回退出");
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Skips a finishing or destroyed activity, since a dialog cannot be attached to its window.
     */
    public final void checkAppUpdate() {
        if (isFinishing() || isDestroyed()) return;
        AppUpdateBean bean = ConfigStore.getAppUpdate();
        if (bean == null) {
            return;
        }

        if (bean.isHasUpdate()) {
            LogUtils.d(TAG, "发现新版本: " + bean.getVersion());
            // A dialog already on screen is not stacked with a second one.
            if (updateDialog == null || !updateDialog.isShowing()) {
                try {
                    updateDialog = new AppUpdateDialog(this, bean);
                    // The dismiss listener clears the field, so a later checkAppUpdate call can
                    // show a fresh dialog.
                    updateDialog.setOnDismissListener(this::onUpdateDialogDismissed);
                    updateDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // 窗口令牌异常，避免缓存无效实例
                    updateDialog = null;
                    // On a bad window token the field is already reset to null, so the next call
                    // retries with a new dialog instead of reusing a broken one.
                    LogUtils.w(TAG, "无法显示更新弹窗: " + e.getMessage());
                }
            }
        } else {
            if (bean.getMessage() != null && !bean.getMessage().isEmpty()) {
                LogUtils.d(TAG, "版本信息: " + bean.getMessage());
            }
        }
    }

    /**
     * Clears the reference once the dialog is dismissed by any means.
     */
    private void onUpdateDialogDismissed(DialogInterface dialog) {
        updateDialog = null;
    }
    /**
     * 检测剪贴板中的一起看链接，同一段文本只处理一次
     */
    public final void checkClipboardDeepLink() {
        // Returns before reading the clipboard unless the activity is alive, not disabled and
        // focused.
        if (isFinishing() || isDestroyed() || clipboardChecksDisabled || !hasWindowFocus()) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return;
        }

        // Only the first clip item is read; coerceToText turns URIs or intents into text, and null
        // becomes an empty string.
        CharSequence text = clipData.getItemAt(0).coerceToText(this);
        String clipboardText = text == null ? "" : text.toString().trim();
        // The same trimmed text is processed only once in a row, and text already consumed as a
        // watch party link is never reopened.
        if (TextUtils.isEmpty(clipboardText)
                || TextUtils.equals(clipboardText, lastClipboardText)
                || WatchPartyDeepLink.isAlreadyConsumed(clipboardText)) {
            return;
        }

        // Recorded before parsing, so ordinary non-link text is not parsed again on every focus
        // change.
        lastClipboardText = clipboardText;

        WatchPartyJoinLink watchPartyLink = WatchPartyDeepLink.parseText(clipboardText);
        if (watchPartyLink == null) {
            return;
        }
        // Links to rooms this user recently shared are ignored, so copying your own invite does
        // not reopen your lobby.
        if (WatchPartyDeepLink.isRecentSelfSharedRoom(watchPartyLink.getRoomCode())) {
            return;
        }
        // The text is marked consumed before the lobby is opened, so returning to this screen with
        // the same clipboard does not open it twice.
        WatchPartyDeepLink.markConsumedClipboardText(clipboardText);
        openWatchPartyLink(clipboardText);
    }

    /**
     * Opens the watch party lobby with the URI extracted from the text; text without an
     * extractable URI is ignored and is not marked consumed.
     */
    public final void openWatchPartyLink(String text) {
        Uri uri = WatchPartyDeepLink.extractUri(text);
        if (uri == null) {
            return;
        }
        // Marks the text consumed here as well, so callers other than the clipboard check get the
        // same once-only behaviour.
        WatchPartyDeepLink.markConsumedClipboardText(text);
        Intent intent = new Intent(this, WatchPartyLobbyActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri);
        startActivity(intent);
    }

    // ===== EventBus 事件处理 =====
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenLibraryEvent(OpenLibraryEvent event) {
        // 切换底部 Tab 到 library
        switchToTab(TAB_LIBRARY, true);
    }
    /**
     * Sticky delivery lets a recommend request posted before this activity registered still switch
     * to home, with animation.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenRecommendEvent(OpenRecommendEvent event) {
        switchToTab(TAB_HOME, true);
    }
    /**
     * Resolves the view through getTabIndex, so an unrecognised view selects home.
     */
    public final void selectTabView(TextView tab) {
        switchToTab(getTabIndex(tab), false);
    }
    // 核心切换方法：统一按索引切换，支持动画
    public void switchToTab(int targetIndex, boolean animate) {
        // Resolves the target view from the index; a missing or hidden target falls back to the
        // first visible tab, and with no visible tab nothing changes.
        TextView targetTab = getTabView(targetIndex);
        if (targetTab == null || targetTab.getVisibility() != View.VISIBLE) {
            targetTab = findFirstVisibleTab();
        }
        if (targetTab == null) return;

        // The resolved index can differ from the one requested. For example, a request for
        // TAB_DOWNLOAD while download is hidden resolves to the first visible tab, often TAB_HOME,
        // and that resolved value is what gets stored and shown.
        int resolvedIndex = getTabIndex(targetTab);
        // Computed before currentTabView is replaced, so it is true only when arriving at the user
        // tab from a different tab.
        boolean shouldShowMembershipCard = resolvedIndex == TAB_MINE && currentTabView != targetTab;
        currentTab = resolvedIndex;

        // 恢复旧 Tab：取消选中，需要时播放缩出动画
        if (currentTabView != null && currentTabView != targetTab) {
            currentTabView.setSelected(false);
            if (animate) {
                android.view.animation.Animation scaleOut = android.view.animation.AnimationUtils.
                        loadAnimation(this, R.anim.nav_text_scale_out);
                currentTabView.startAnimation(scaleOut);
            }
        }
        // 设置新 Tab：选中状态 + 缩放入场动画
        targetTab.setSelected(true);
        // Re-selecting the current tab with animate=true plays no scale-in; with animate=false any
        // running animation is cleared.
        if (animate && currentTabView != targetTab) {
            android.view.animation.Animation scaleIn = android.view.animation.AnimationUtils.
                    loadAnimation(this, R.anim.nav_text_scale_in);
            targetTab.startAnimation(scaleIn);
        } else if (!animate) {
            // 不执行动画时直接清除
            targetTab.clearAnimation();
        }
        // The new view becomes current before the colours are refreshed, since the colour list
        // depends on each view's selected state.
        currentTabView = targetTab;
        updateTabColors();
        // 调用 Fragment 切换并处理额外逻辑
        if (tabFragments == null || resolvedIndex < 0 || resolvedIndex >= tabFragments.length) return;
        // An empty slot, possible before onCreate fills the array, leaves the bar updated but
        // shows no fragment.
        SupportFragment fragment = tabFragments[resolvedIndex];
        if (fragment == null) return;

        // 切换 Tab
        showHideFragment(fragment);
        // 为特定 Fragment 加载内容
        if (resolvedIndex == TAB_RANKING) {
            // These tabs load their content only when first shown; loadIfNeeded is called on every
            // switch, and leaving repeat calls alone is up to each fragment.
            SupportFragment rankFragment = tabFragments[TAB_RANKING];
            if (rankFragment instanceof RankFragment) {
                ((RankFragment) rankFragment).loadIfNeeded();
            }
        } else if (resolvedIndex == TAB_INVITE) {
            SupportFragment inviteFragment = tabFragments[TAB_INVITE];
            if (inviteFragment instanceof InviteWebFragment) {
                ((InviteWebFragment) inviteFragment).loadIfNeeded();
            }
        } else if (resolvedIndex == TAB_WEBVIEW) {
            SupportFragment webFragment = tabFragments[TAB_WEBVIEW];
            if (webFragment instanceof CustomNavWebFragment) {
                ((CustomNavWebFragment) webFragment).loadIfNeeded();
            }
        } else if (resolvedIndex == TAB_WATCHPARTY) {
            SupportFragment watchPartyFragment = tabFragments[TAB_WATCHPARTY];
            if (watchPartyFragment instanceof WatchPartyLobbyFragment) {
                ((WatchPartyLobbyFragment) watchPartyFragment).loadIfNeeded();
            }
        }
        // 切换到用户页时，若从其他 Tab 带动画切换过来则播放会员卡片动画
        if (resolvedIndex == TAB_MINE) {
            // The user fragment is told it is visible on every switch to it, animated or not.
            tabFragments[TAB_MINE].setUserVisibleHint(true);
            if (animate && shouldShowMembershipCard) {
                SupportFragment userFrag = tabFragments[TAB_MINE];
                if (userFrag instanceof UserFragment) {
                    ((UserFragment) userFrag).showMembershipCard();
                }
            }
        }
    }
    // 更新底部导航栏的文字颜色（根据当前选中状态）
    public final void updateTabColors() {
        // The selected state comes first because a ColorStateList uses the first matching entry;
        // the empty state set matches every other view. For example, a selected tab takes the
        // theme colour and all others take #9AA0A6.
        int active = ThemeUtils.getThemeColor(this);  // 选中颜色
        int inactive = Color.parseColor("#9AA0A6");  // 未选中颜色：灰色

        // 创建颜色状态列表：选中 vs 未选中
        ColorStateList stateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{active, inactive});

        // 对所有 Tab 文字应用颜色
        for (TextView view : tabViews.values()) view.setTextColor(stateList);
    }
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newer intent rather than the launch
        // intent.
        super.onNewIntent(intent);
        // 更新当前 Intent
        setIntent(intent);
        // 新的 Intent 携带 open_tab 时切换到对应 Tab
        if (intent != null) {
            if (intent.hasExtra("open_tab")) {
                // A missing or unreadable value defaults to TAB_HOME; the switch is animated and
                // resolves hidden tabs like any other.
                int tab = intent.getIntExtra("open_tab", TAB_HOME);
                switchToTab(tab, true);
            }
            // Deep links are handled even when no open_tab extra is present.
            handleDeepLink(intent);
        }
    }
    /**
     * 解析启动携带的深链
     */
    public static void handleLaunchIntent(MainActivity activity, Intent intent) {
        // Static entry used by the runnable posted in initView; it only delegates to
        // handleDeepLink.
        activity.handleDeepLink(intent);
    }

    /**
     * 解析深链参数：专题跳专题详情页，视频跳播放页
     */
    public final void handleDeepLink(Intent intent) {
        // Intents that DeepLinks does not recognise are ignored without logging.
        if (intent == null) return;
        if (!DeepLinks.isDeepLink(intent)) return;

        LogUtils.d(TAG, "检测到深链Intent: " + intent.getDataString());

        // 1. 先解析数据参数，无结果时解析 Intent Extra
        Map<String, String> params = DeepLinks.parseDeepLinkParams(intent);
        // Parameters from the link data are tried first; extras are used only when the data yields
        // nothing.
        if (params == null || params.isEmpty()) {
            params = DeepLinks.parseIntentExtras(intent);
        }

        if (params == null || params.isEmpty()) {
            LogUtils.w(TAG, "深链参数解析失败");
            return;
        }

        // 2. 专题深链跳专题详情页
        String topicId = DeepLinks.getTopicId(params);
        // A topic id takes precedence, so a link carrying both topic_id and vod_id opens the topic
        // page.
        if (!TextUtils.isEmpty(topicId)) {
            LogUtils.d(TAG, "Deep link parsed: topic_id=" + topicId);
            TopicDetailActivity.start(this, topicId);
            return;
        }

        // 3. 提取视频ID（vod_id）
        int vodId = DeepLinks.parseVodId(params);
        // A missing, zero or negative vod id ends handling with a toast instead of opening the
        // player.
        if (vodId <= 0) {
            LogUtils.w(TAG, "深链参数中缺少有效的vod_id或topic_id");
            ToastUtils2.showShort(this, "无效的跳转参数");
            return;
        }

        // 4. 提取 sid 和 nid（可选）
        int sid = DeepLinks.parseSid(params);
        // sid and nid are optional; only positive values are passed on to the player.
        int nid = DeepLinks.parseNid(params);

        LogUtils.d(TAG, "深链参数解析成功: vod_id=" + vodId + ", sid=" + sid + ", nid=" + nid);

        // 5. 构造VodBean并跳转到播放页面
        VodBean vodBean = new VodBean();
        vodBean.setVodId(vodId);

        Intent playIntent = new Intent(this, NewPlayActivity.class);
        playIntent.putExtra("KEY_VOD", vodBean);
        // For example, sid=2 and nid=0 adds only deep_link_sid, leaving the player's default
        // episode choice in place.
        if (sid > 0) {
            playIntent.putExtra("deep_link_sid", sid);
        }
        if (nid > 0) {
            playIntent.putExtra("deep_link_nid", nid);
        }
        // ActivityUtils starts the player from the current top activity.
        ActivityUtils.startActivity(playIntent);
    }

    /**
     * Gives haptic feedback, then routes by key: watchparty, invite, ranking and webview switch
     * directly, while the other tabs go through double-tap detection.
     */
    public final void onTabClick(TextView navView, JSONObject item) {
        // 简易震动反馈（若设备支持）
        if (vibrator != null && vibrator.hasVibrator()) {
            // A 30 ms one-shot at amplitude 50 out of 255 (VibrationEffect requires API 26).
            vibrator.vibrate(VibrationEffect.createOneShot(30, 50));
        }
        // The key comes from the captured config item, not from the view's tag.
        String key = item.optString("key", "");

        // 一起看不参与双击逻辑，直接切换
        if ("watchparty".equals(key)) {
            // The switch is animated and skips the double-tap timing, so lastTapTime is left
            // unchanged.
            switchToTab(TAB_WATCHPARTY, true);
            return;
        }

        // 邀请中心不参与双击逻辑；未登录时先跳登录页
        if ("invite".equals(key)) {
            // Without a session the tab is not selected; the key is remembered and the login
            // screen opens, and onResume completes the switch after login.
            if (!UserSession.hasSession()) {
                // The pending key is consumed in onResume once a session exists.
                pendingTabKey = key;
                ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
            } else {
                switchToTab(TAB_INVITE, true);
                SupportFragment f = tabFragments[TAB_INVITE];
                if (f instanceof InviteWebFragment) {
                    ((InviteWebFragment) f).loadIfNeeded();
                }
            }
            return;
        }

        // 排行榜不参与双击刷新逻辑，直接切换
        if ("ranking".equals(key)) {
            switchToTab(TAB_RANKING, true);
            return;
        }

        // 自定义内嵌网页页签不参与双击刷新逻辑，直接切换
        if ("webview".equals(key)) {
            switchToTab(TAB_WEBVIEW, true);
            return;
        }

        // lastTapTime is shared by all tabs, so a tap on home followed within 300 ms by a tap on
        // library also counts as a double tap on library.
        long now = System.currentTimeMillis();
        boolean isDoubleClick = now - lastTapTime < DOUBLE_TAP_INTERVAL_MS;

        if (isDoubleClick) {
            // 双击：重置计时并刷新内容
            lastTapTime = 0;
            // Double tap on home refreshes the home fragment's current child page.
            if ("home".equals(key) && tabFragments[TAB_HOME] instanceof HomeFragment) {
                ((HomeFragment) tabFragments[TAB_HOME]).refreshCurrentChildFragment();
            } else if ("library".equals(key)) {
                // Uptime is used so that the throttle is not affected by wall-clock changes; for
                // example, double taps 400 ms apart post one scroll-to-top event, not two.
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastRefreshTime >= REFRESH_INTERVAL_MS) {
                    lastRefreshTime = currentTime;
                    EventBus.getDefault().post(new Library2Fragment.ScrollToTopEvent());
                }
            }
        } else {
            // 单击：记录时间
            lastTapTime = now;
        }

        // 点击其他 Tab 或双击时切换 Tab
        if (currentTabView != navView || isDoubleClick) {
            // A single tap on the tab already selected does nothing more; a double tap switches
            // again, which replays the user-tab membership card check only when coming from
            // another tab.
            switchToTab(getTabIndex(navView), true);
        }
    }
    /**
     * Iterates in insertion order, which is the bar's left-to-right order, so the leftmost visible
     * tab wins.
     */
    public final TextView findFirstVisibleTab() {
        for (TextView v : tabViews.values()) {
            if (v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }
    /**
     * Builds a minimal item with key, title and enabled; the checked JSONException from put is
     * swallowed.
     */
    public final JSONObject createNavItem(String key, String title, boolean enabled) {
        JSONObject item = new JSONObject();
        try {
            item.put("key", key);
            item.put("title", title);
            item.put("enabled", enabled);
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Builds one legacy tab item from the flat fields: the enabled flag comes from enabledField,
     * and the title and icon from the legacy title and icon fields.
     */
    public final JSONObject createDefaultItem(JSONObject nav,
                                         String key,
                                         String fallbackTitle,
                                         String legacyTitleField,
                                         String legacyIconField,
                                         String enabledField,
                                         boolean defaultEnabled) {
        JSONObject item = createNavItem(key, fallbackTitle,
                nav != null ? nav.optBoolean(enabledField, defaultEnabled) : defaultEnabled);
        if (nav != null) {
            try {
                // When the legacy title field is missing, opt returns null and put with null
                // removes "title". getNavLabel then uses the built-in localized label instead of
                // fallbackTitle.
                item.put("title", nav.opt(legacyTitleField));
                item.put("iconUrl", nav.optString(legacyIconField, ""));
            } catch (Exception ignored) {
            }
        }
        return item;
    }
    /**
     * Only items with a recognised key are kept; if none remain, the four legacy tabs are built.
     * For example, bottomNavItems [{"key":"foo"}] results in the home, library, download and mine
     * defaults.
     */
    public final List<JSONObject> getNavItems(JSONObject nav) {
        List<JSONObject> items = new ArrayList<>();
        if (nav != null) {
            JSONArray array = nav.optJSONArray("bottomNavItems");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // Non-object entries and unknown keys are skipped silently.
                    if (item != null && isKnownTabKey(item.optString("key", ""))) items.add(item);
                }
            }
        }
        // Legacy fields are ignored whenever at least one valid bottomNavItems entry exists.
        if (!items.isEmpty()) return items;
        // 补全缺省时的配置兼容处理
        items.add(createDefaultItem(nav, "home", "首页", "homeTabText", "homeTabIcon", "showHomeTab", true));
        items.add(createDefaultItem(nav, "library", "片库", "libraryTabText", "libraryTabIcon", "showLibraryTab", true));
        items.add(createDefaultItem(nav, "download", "下载", "downloadTabText", "downloadTabIcon", "showDownloadTab", true));
        items.add(createDefaultItem(nav, "mine", "我的", "mineTabText", "mineTabIcon", "showMineTab", true));
        return items;
    }
    /**
     * Falls back to a string resource or a built-in label chosen by key; any unrecognised key gets
     * the generic web page label.
     */
    public final String getNavLabel(JSONObject item) {
        String key = item.optString("key", "");
        String fallback = "home".equals(key) ? getString(R.string.title_home)
                : "library".equals(key) ? getString(R.string.title_library)
                : "download".equals(key) ? getString(R.string.download)
                : "mine".equals(key) ? getString(R.string.title_user)
                : "watchparty".equals(key) ? "一起看"
                : "ranking".equals(key) ? "排行榜"
                : "invite".equals(key) ? getString(R.string.invite_center)
                : "网页";
        return resolveLocalizedTitle(item.opt("title"), fallback);
    }
    /**
     * Resolves a legacy flat title field. An object is looked up as language-COUNTRY, then
     * language, then the other Indonesian code, then default; a string is used unless it is
     * generic; anything else falls back to resId.
     */
    public final String getLocalizedNavText(JSONObject nav, String key, int resId, String zhFallback) {
        if (nav == null) return getString(resId);
        Object val = nav.opt(key);
        if (val == null) return getString(resId);
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            try {
                Locale locale = LanguageManager.INSTANCE.getLocale(this);
                String lang = locale.getLanguage() != null ? locale.getLanguage().toLowerCase(Locale.ROOT) : "";
                String country = locale.getCountry() != null ? locale.getCountry().toUpperCase(Locale.ROOT) : "";
                // For example, the locale zh_TW tries "zh-TW", then "zh", then "default".
                String s = obj.optString(lang + "-" + country, "");
                if (TextUtils.isEmpty(s)) s = obj.optString(lang, "");
                // 印尼语新旧两种语言代码互为回退
                if (TextUtils.isEmpty(s) && ("in".equals(lang) || "id".equals(lang))) {
                    // Android may report Indonesian as "in" or "id", so both codes are tried, with
                    // "id" first.
                    s = obj.optString("id", obj.optString("in", ""));
                }
                if (TextUtils.isEmpty(s)) s = obj.optString("default", "");
                if (!TextUtils.isEmpty(s)) return s;
            } catch (Exception e) {
                // ignore
            }
            return getString(resId);
        } else if (val instanceof String) {
            String s = ((String) val).trim();
            if (TextUtils.isEmpty(s) || isGenericTitle(s, zhFallback)) {
                return getString(resId);
            }
            return s;
        }
        return getString(resId);
    }
    /**
     * An object title is looked up as language-COUNTRY, then language, then default; a non-blank
     * string title is used trimmed; any other case returns the fallback.
     */
    public final String resolveLocalizedTitle(Object val, String fallback) {
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            Locale locale = LanguageManager.INSTANCE.getLocale(this);
            String lang = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);
            String country = locale.getCountry() == null ? "" : locale.getCountry().toUpperCase(Locale.ROOT);
            // The chain moves on only when a key is absent. A key that is present with an empty
            // value yields "", which makes the method return the fallback without trying the later
            // keys.
            String s = obj.optString(lang + "-" + country, obj.optString(lang, obj.optString("default", "")));
            if (!TextUtils.isEmpty(s)) return s;
        } else if (val instanceof String) {
            String s = ((String) val).trim();
            if (!TextUtils.isEmpty(s)) return s;
        }
        return fallback;
    }
    public final boolean isHttpUrl(String value) {
        if (TextUtils.isEmpty(value)) return false;
        Uri uri = Uri.parse(value.trim());
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !TextUtils.isEmpty(uri.getHost());
    }
    /**
     * Exact, case-sensitive match; "Home" is not recognised and its item is dropped by
     * getNavItems.
     */
    public final boolean isKnownTabKey(String key) {
        return "home".equals(key)
                || "library".equals(key)
                || "download".equals(key)
                || "mine".equals(key)
                || "watchparty".equals(key)
                || "ranking".equals(key)
                || "invite".equals(key)
                || "webview".equals(key);
    }
    /**
     * Re-reads and re-parses the config on every call. For showDownloadTab, the enabled value of
     * the first download item wins when bottomNavItems exists; otherwise the flat legacy boolean
     * is used.
     */
    public final boolean getNavFlag(String key, boolean defaultValue) {
        JSONObject nav = readNavConfig();
        if (nav == null) return defaultValue;
        JSONArray array = nav.optJSONArray("bottomNavItems");
        // Only the showDownloadTab flag has an item-array form; any other key always reads the
        // flat field.
        if (array != null && "showDownloadTab".equals(key)) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && "download".equals(item.optString("key", ""))) {
                    return item.optBoolean("enabled", defaultValue);
                }
            }
        }
        return nav.optBoolean(key, defaultValue);
    }
    /**
     * Download is visible only when StartSettings enables it and the nav config does not disable
     * it.
     */
    public final void updateDownloadTabVisibility() {
        boolean visible = StartSettings.isDownloadEnabled()
                && getNavFlag("showDownloadTab", true);
        if (downloadTab != null) {
            downloadTab.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (!visible && currentTabView == downloadTab) {
            // performClick goes through onTabClick, so moving away from the hidden download tab
            // vibrates and animates like a real tap.
            findFirstVisibleTab().performClick();
        }
    }
    public final int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 28dp at density
        // 2.625 is 73.5, plus 0.5 gives 74 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the resolved index, which onCreate restores before the nav bar is built.
        outState.putInt(KEY_SELECTED_TAB, currentTab);
    }
}
