/*
 * Runs the home screen: a tab strip over a ViewPager2 of category pages, with a header that fades
 * from see-through to solid as the current page scrolls. onViewCreated binds views, builds the
 * pager and its listeners. onResume starts loadTypeList, which fetches root categories with
 * RxJava, filters and sorts them, and hands them to the pager adapter. Scroll offsets reach
 * updateHeaderGradient from listeners on child page views or from raw touch tracking on the pager.
 * That method stores the offset per tab in headerStates, keyed by the shared currentTabIndex,
 * turns it into a smoothstep ratio and lets applyHeaderAlpha recolor the header. During a swipe,
 * currentTabIndex is -1 and the header alpha is blended between the two neighbouring pages.
 */
package cn.zentetra.vod.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.session.UserSession;
import app.session.RetrofitManager;
import app.session.ApiGuard;

import app.config.AppText;
import app.config.ConfigStore;
import app.config.ThemeUtils;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.seek.SeekActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.CategoryApi;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;

import page.MainTabPage;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import retry.RetryWithDelay;
import io.reactivex.disposables.Disposable;

/**
 * Acts as one page of the main tab host. Back presses first return to the leading tab, and
 * EventBus registration is tied to resume and pause.
 */
public class HomeFragment extends BaseMainFragment implements MainTabPage {

    /**
     * The header and toolbar views below are looked up in bindViews. Most methods null-check them,
     * but updateTabButtons and the click wiring in onViewCreated assume allTagsText, seekText and
     * vipText exist.
     */
    public View searchDivider;
    public MarqueeTextView seekText;
    public TextView allTagsText;
    public TextView vipText;
    public FrameLayout seekContainer;
    public FrameLayout headerContainer;
    public ImageView allTabsIcon;
    public ImageView logoImage;

    public View gradientOverlay;
    public ImageView topBgImage;
    public LinearLayout noNetworkLayout;

    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public HomePagerStateAdapter pagerAdapter;
    public TabLayoutMediator tabMediator;

    /**
     * Holds the sorted top-level categories from the last successful loadTypeList.
     * openCurrentTabScreen maps pager position p to element p-1, so pager position 0 has no entry
     * here.
     */
    public List<TypeBean> typeList;
    /**
     * Set to false at the start of every load and to true only on a successful response. onResume
     * calls loadTypeList again while it is false, so a failed or skipped load is retried on the
     * next resume.
     */
    public boolean typesLoaded = false;

    /**
     * Multiplied by screen density in initHeaderMetrics and then clamped to 400–1000 px. For
     * example, density 3 gives 720 px, density 1.5 gives 360 which is raised to 400, and density
     * 4.5 gives 1080 which is cut to 1000.
     */
    private static final int FADE_DISTANCE_BASE = 240;
    /**
     * Scroll distance in pixels at which the header becomes fully opaque. While it is 0,
     * computeFadeRatio returns 0 for every offset.
     */
    public int fadeDistance;

    /**
     * The last vertical offset of the visible page. Scroll listeners overwrite it with absolute
     * offsets, and the pager touch tracker adds estimated deltas to it. updateHeaderGradient does
     * not write this field, because its parameter shadows the field, so callers assign it
     * themselves.
     */
    public int scrollY = 0;
    /**
     * Black in dark mode and white otherwise. It is used as the solid drawable of topBgImage,
     * whose alpha rises with the fade ratio.
     */
    public int headerBgColor;

    /**
     * Per-tab header memory. scrollY lets a tab restore its fade level when it is shown again, and
     * banner is passed to applyHeaderAlpha on later updates for that tab.
     */
    public static class HeaderState {
        public int scrollY = 0;
        public Bitmap banner = null;  // 允许null，表示有明确的null Banner
        public boolean initialized = false;  // 是否已收到过TopBarStyle事件

        /**
         * Returns the record to its defaults: top of page, no banner, and no TopBarStyle event
         * seen.
         */
        public void reset() {
            scrollY = 0;
            banner = null;
            initialized = false;
        }
    }

    // 当前标签页索引，所有实例共享；-1 表示正在翻页
    public static volatile int currentTabIndex;  // 静态变量，所有实例共享

    // 每个标签页的头部状态
    public SparseArray<HeaderState> headerStates = new SparseArray<>();

    /**
     * True for any pager scroll state other than idle, which covers both dragging and settling.
     * openCurrentTabScreen refuses to act while it is true, and onPageScrolled blends header
     * states only while it is true.
     */
    public boolean dragging = false;
    /**
     * Views that already have a header scroll listener. registerScrollListener checks this list so
     * no view gets a second listener. It is cleared on each page selection so the new page's views
     * can be registered.
     */
    public List<View> scrollViews = new ArrayList<>();

    /**
     * Used by the tab-selected listener to skip repeat selections and to reset the scale of the
     * previously selected label.
     */
    public TabLayout.Tab lastSelectedTab;
    public View selectedTabView;

    // 请求相关
    public Disposable requestDisposable;

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read here.
     */
    public static HomeFragment newInstance() {
        Bundle b = new Bundle();
        HomeFragment f = new HomeFragment();
        f.setArguments(b);
        return f;
    }

    // ==================== 事件处理 ====================

    private void onAllTagsClick(View v) {
        showAllTagsDialog();
    }

    /**
     * The "all" text button opens the full list screen for the current category, while the icon
     * opens the tag picker dialog.
     */
    private void onTabScreenClick(View v) {
        openCurrentTabScreen();
    }

    private void onSearchClick(View v) {
        openSeekScreen();
    }

    private void onVipClick(View v) {
        onMembershipClick();
    }

    // ==================== 初始化方法 ====================

    private void setupTouchTracking() {
        // Registers scroll listeners for the page already showing when tracking starts. Pages
        // chosen later are registered from onPageSelected.
        registerPageScrollListeners(viewPager.getCurrentItem());

        // Estimates header scroll from raw finger movement on the pager. It returns false so the
        // pager and its children still receive and handle the gesture.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            private float touchStartX = 0, touchStartY = 0, lastY = 0;
            private boolean vertical = false, horizontal = false;
            // Movement threshold, in MotionEvent coordinate units, that must be passed on either
            // axis before the gesture's direction is fixed.
            private static final float TOUCH_SLOP = 10;

            @Override
            public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        touchStartX = e.getX();
                        touchStartY = e.getY();
                        lastY = touchStartY;
                        vertical = horizontal = false;
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float currentX = e.getX();
                        float currentY = e.getY();
                        float deltaX = Math.abs(currentX - touchStartX);
                        float deltaY = Math.abs(currentY - touchStartY);

                        // The direction is decided once per gesture, on the first move past the
                        // slop. It is vertical only when dy is strictly greater than dx; for
                        // example, dx 12 and dy 8 locks the gesture as horizontal. A horizontal
                        // gesture never updates the header until the next ACTION_DOWN.
                        if (!vertical && !horizontal && (deltaX > TOUCH_SLOP || deltaY > TOUCH_SLOP)) {
                            vertical = deltaY > deltaX;
                            horizontal = !vertical;
                        }

                        if (vertical) {
                            // Finger movement upward gives a positive delta, which is scaled by
                            // 1.5 and added. For example, lastY 500 and currentY 480 give a delta
                            // of 20, so scrollY grows by 30. The compound assignment truncates
                            // back to int, and the floor of 0 stops upward drags from going
                            // negative.
                            float scrollDelta = lastY - currentY;
                            scrollY += (scrollDelta * 1.5f);
                            scrollY = Math.max(0, scrollY);
                            updateHeaderGradient(scrollY);
                        }
                        // lastY is updated on every move, even before the direction is fixed, so
                        // the first vertical step counts only the motion since the previous event
                        // and not the whole slop distance.
                        lastY = currentY;
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        vertical = horizontal = false;
                        break;
                }
                return false;
            }
        });
    }

    // ==================== 点击事件处理 ====================


    public final void openCurrentTabScreen() {
        // Refuses while a swipe is in progress or before categories and pager exist. The current
        // item minus 1 selects the category, so page 3 opens typeList[2], while page 0 gives -1
        // and shows the loading toast.
        if (!dragging && typeList != null && viewPager != null) {
            int pagerIndex = viewPager.getCurrentItem() - 1;
            if (pagerIndex >= 0 && pagerIndex < typeList.size()) {
                RecommendMoreActivity.start(getActivity(), typeList.get(pagerIndex).getTypeId(), typeList.get(pagerIndex).getTypeName());
            } else {
                ToastUtils.showShort("标签数据加载中，请稍后再试");
            }
        } else {
            ToastUtils.showShort("标签数据加载中，请稍后再试");
        }
    }

    public final void openSeekScreen() {
        // Stops the rotating hint before leaving; onResume starts it again when the fragment
        // returns.
        if (seekText != null) {
            seekText.stopMarquee();
        }
        ActivityUtils.startActivity(SeekActivity.class);
    }

    public final void onMembershipClick() {
        // VIP标签始终跳转到会员页面
        openMembershipPage();
    }

    /**
     * 打开会员页面
     */
    public final void openMembershipPage() {
        // Users without a session go to login instead of the membership page.
        if (!UserSession.hasSession()) {
            // 未登录，跳转到登录页
            ActivityUtils.startActivity(LoginActivity.class);
        } else {
            // 已登录，打开会员页面
            try {
                // Looks up the membership activity by class name and calls its static no-argument
                // start(). If lookup or invocation throws, it falls back to a plain Intent for the
                // same class, and if that also fails it prints the error and shows a toast.
                Class<?> membershipActivityClass = Class.forName("cn.zentetra.vod.ui.member.MembershipActivity");
                java.lang.reflect.Method startMethod = membershipActivityClass.getMethod("start");
                startMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("cn.zentetra.vod.ui.member.MembershipActivity"));
                    startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ToastUtils.showShort("无法打开会员页面");
                }
            }
        }
    }

    // ==================== 核心功能方法 ====================

    public final void restoreScrollFromState() {
        // 正在翻页时不恢复滚动位置
        if (currentTabIndex == -1) {
            // During a swipe the shared index is -1, and restoring would read the placeholder
            // state instead of a real tab.
            return;
        }

        // Fetches the current tab's saved state, creating an empty one at offset 0 if the tab has
        // none. It copies the offset into the shared scrollY and reapplies the fade through
        // updateHeaderGradient, which writes the same value back.
        HeaderState state = getCurrentHeaderState();
        scrollY = state.scrollY;
        updateHeaderGradient(scrollY);
        LogUtils.d("HeaderGradient", "重置标签页 " + currentTabIndex + " 滚动位置: " + scrollY + " 已初始化: " + state.initialized);
    }

    /**
     * Reacts to a repeat tap on the home tab by sending the visible child page back to its top. It
     * does nothing if the pager, adapter or position is not ready.
     */
    public void refreshCurrentChildFragment() {
        if (viewPager == null || pagerAdapter == null) return;
        
        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition < 0 || currentPosition >= pagerAdapter.getItemCount()) {
            return;
        }
        
        // Only an already created child is acted on; when no cached fragment is returned, nothing
        // happens.
        androidx.fragment.app.Fragment currentFragment = pagerAdapter.getCachedFragment(currentPosition);
        if (currentFragment != null) {
            // 检查是否是第一标签页的新Fragment
            if (currentFragment instanceof cn.zentetra.vod.ui.home.HomeFirstChildFragment2) {
                cn.zentetra.vod.ui.home.HomeFirstChildFragment2 firstChildFragment2 = (cn.zentetra.vod.ui.home.HomeFirstChildFragment2) currentFragment;
                firstChildFragment2.scrollToTop2();
            }
            // 检查是否是旧的第一标签页
            else if (currentFragment instanceof cn.zentetra.vod.ui.home.HomeFirstChildFragment2) {
                cn.zentetra.vod.ui.home.HomeFirstChildFragment2 firstChildFragment =
                    (cn.zentetra.vod.ui.home.HomeFirstChildFragment2) currentFragment;
                firstChildFragment.reloadAll(false);
            }
            // 检查是否是其他标签页
            else if (currentFragment instanceof cn.zentetra.vod.ui.home.HomeOtherChildFragment) {
                cn.zentetra.vod.ui.home.HomeOtherChildFragment otherChildFragment =
                    (cn.zentetra.vod.ui.home.HomeOtherChildFragment) currentFragment;
                otherChildFragment.scrollHomeToTop();
            }
        }
    }

    /**
     * Android applies setStatusBarColor only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
     * FLAG_TRANSLUCENT_STATUS is cleared, so both are adjusted before the bar is made transparent.
     * This lets the header background extend to the top of the screen.
     */
    public final void setupWindowStatusBar() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // 状态栏完全透明
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    public final void initHeaderBackground() {
        // Must run before any fade update, because fadeDistance stays 0 until now and
        // computeFadeRatio treats 0 as "no fade". It needs an attached activity, since
        // initHeaderMetrics calls getActivity() without a null check.
        initHeaderMetrics();

        boolean isDarkMode = ExploreBackgrounds.isDarkMode(getContext());
        headerBgColor = isDarkMode ? Color.BLACK : Color.WHITE;

        if (topBgImage != null) {
            // The solid layer starts fully transparent and is revealed as the fade ratio rises.
            topBgImage.setImageDrawable(new ColorDrawable(headerBgColor));
            topBgImage.setVisibility(View.VISIBLE);
            topBgImage.setAlpha(0f);
        }

        if (gradientOverlay != null) {
            // 始终保持渐变层可见，由applyHeaderAlpha控制透明度
            gradientOverlay.setVisibility(View.VISIBLE);
        }

        if (headerContainer != null) {
            headerContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // Puts every header element into its scroll-zero look: solid layer hidden, overlay fully
        // opaque, light-mode colors at their starting values.
        applyHeaderAlpha(0, null);
        LogUtils.d("HeaderGradient", "初始化头部渐变背景，渐变距离: " + fadeDistance + "px");
    }

    public final void setupPageListener() {
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Kept only for the page-selection log message.
            private int lastPosition = 0;

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager returns to idle and no offset-0 callback or onPageSelected has
                // restored a real index, the pager's current item becomes the tab and its saved
                // scroll is applied.
                boolean wasDragging = dragging;
                dragging = state != ViewPager2.SCROLL_STATE_IDLE;

                if (!dragging && wasDragging) {
                    if (currentTabIndex == -1) {
                        currentTabIndex = viewPager.getCurrentItem();
                        restoreScrollFromState();
                        LogUtils.d("HeaderGradient", "滚动结束，强制重置标签页 " + currentTabIndex);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // While the user swipes, the two neighbouring tabs' saved offsets are blended by
                // the swipe fraction. For example, offsets 0 and 720 at offset 0.25 give 180; with
                // fadeDistance 720, t is 0.25 and the smoothstep gives 0.15625. Missing states are
                // created empty, and the banner comes from the left-hand page.
                if (offset > 0 && dragging) {
                    HeaderState currentState = headerStates.get(position);
                    HeaderState nextState = headerStates.get(position + 1);

                    if (currentState == null) {
                        currentState = new HeaderState();
                        headerStates.put(position, currentState);
                    }
                    if (nextState == null) {
                        nextState = new HeaderState();
                        headerStates.put(position + 1, nextState);
                    }

                    float interpolatedScroll = currentState.scrollY * (1 - offset) + nextState.scrollY * offset;
                    float alpha = computeFadeRatio((int) interpolatedScroll);
                    applyHeaderAlpha(alpha, currentState.banner);
                    // Setting -1 makes restoreScrollFromState a no-op, and any
                    // updateHeaderGradient call during the swipe writes to a separate state under
                    // key -1 instead of either real tab.
                    currentTabIndex = -1;
                } else if (offset == 0 && currentTabIndex == -1) {
                    // Once the pager lands exactly on a page after a swipe, that page becomes the
                    // current tab and its saved fade is restored.
                    currentTabIndex = position;
                    restoreScrollFromState();
                }
            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.d("HeaderGradient", "页面选中: 从 " + lastPosition + " 到 " + position);
                lastPosition = position;
                // Sets the current tab and restores its fade. It then clears the registered-view
                // list and posts listener registration so the new page's fragment view has a
                // chance to exist, and finally switches which toolbar button is shown.
                currentTabIndex = position;
                restoreScrollFromState();

                scrollViews.clear();
                viewPager.post(() -> registerPageScrollListeners(position));
                updateTabButtons(position);
            }
        });

        // Deferred with post so the adapter and the first page are in place before
        // registerPageScrollListeners looks up the current fragment.
        viewPager.post(() -> setupTouchTracking());
    }

    /**
     * Attaching creates the tab views, so the header is recolored afterwards. applyHeaderAlpha
     * loops over the tab views and would otherwise miss the ones just created.
     */
    private void attachTabLayoutMediator() {
        if (tabMediator != null) {
            tabMediator.attach();
            viewPager.post(() -> refreshHeaderScroll());
        }
    }

    /**
     * Tab titles come from the adapter, so each title matches the page at the same pager position.
     */
    private void configureTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTitle(position));
    }


    /**
     * Reapplies the current offset, for example after new tab views have appeared.
     */
    private void refreshHeaderScroll() {
        updateHeaderGradient(scrollY);
    }

    /**
     * Shows the tag picker with the current tab marked; the current tab may be -1 if a swipe is
     * under way. It refuses while categories are empty, and any exception while building or
     * showing the dialog becomes a toast.
     */
    public final void showAllTagsDialog() {
        if (getActivity() == null) return;

        // 检查类型列表是否已加载
        if (typeList == null || typeList.isEmpty()) {
            ToastUtils.showShort("标签数据加载中，请稍后再试");
            return;
        }

        try {
            AllTagsDialog dialog = new AllTagsDialog(getActivity());
            dialog.setTagData(typeList, currentTabIndex);
            dialog.setListener(new AllTagsDialog.OnTagClickListener() {
                @Override
                public void onTagSelected(int position) {
                    // The dialog reports a pager position, not a typeList index. It is checked
                    // against the adapter count before the pager moves, and the matching tab is
                    // also selected so the strip stays in step.
                    LogUtils.d("HomeFragment", "标签点击: position=" + position + 
                        ", pagerFragmentAdapter=" + (pagerAdapter != null) +
                        ", adapterCount=" + (pagerAdapter != null ? pagerAdapter.getItemCount() : 0) +
                        ", vp_home=" + (viewPager != null) +
                        ", tl_home=" + (tabLayout != null) +
                        ", tl_tabCount=" + (tabLayout != null ? tabLayout.getTabCount() : 0));

                    // 检查 position 是否在有效范围内
                    if (position >= 0 && pagerAdapter != null && position < pagerAdapter.getItemCount()) {
                        // 跳转到对应的 ViewPager2 页面
                        viewPager.setCurrentItem(position, true);

                        // 同时更新 TabLayout 选中状态
                        if (tabLayout != null && position < tabLayout.getTabCount()) {
                            TabLayout.Tab tab = tabLayout.getTabAt(position);
                            if (tab != null) {
                                tab.select();
                            }
                        }

                        LogUtils.d("HomeFragment", "成功跳转到标签页: " + position);
                    } else {
                        // A position outside the adapter range is logged and shown to the user as
                        // a toast; the pager stays on its current page.
                        LogUtils.e("HomeFragment", "标签页跳转失败: position=" + position + 
                            ", adapterCount=" + (pagerAdapter != null ? pagerAdapter.getItemCount() : 0));
                        ToastUtils.showShort("标签页不存在");
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("弹窗显示失败，请重试");
        }
    }

    /**
     * Cancels the in-flight category request. It runs from onPause, and the reference is cleared
     * only when it was still active.
     */
    public final void disposeRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }

    /**
     * Clamps the offset to 0 and above and stores it in the state keyed by currentTabIndex, which
     * is -1 during a swipe. The fade ratio is then applied together with that state's banner. Only
     * the local parameter is clamped, not the field.
     */
    public final void updateHeaderGradient(int scrollY) {
        scrollY = Math.max(0, scrollY);
        // 获取或创建当前标签页的状态
        HeaderState state = getCurrentHeaderState();
        state.scrollY = scrollY;

        float alpha = computeFadeRatio(scrollY);
        applyHeaderAlpha(alpha, state.banner);

        LogUtils.d("HeaderGradient", "更新标签页 " + currentTabIndex + " 滚动位置: " + scrollY + ", 透明度: " + alpha);
    }

    /**
     * Shows the offline strip when NetworkUtils reports no connection and hides it otherwise.
     */
    public final void updateNetworkBanner() {
        if (noNetworkLayout == null) return;

        if (!NetworkUtils.isConnected()) {
            noNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            noNetworkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Page 0 shows the VIP button and every other page shows the "all" button. Neither view is
     * null-checked here.
     */
    public final void updateTabButtons(int currentPosition) {
        if (currentPosition == 0) {
            vipText.setVisibility(View.VISIBLE);
            allTagsText.setVisibility(View.GONE);
        } else {
            vipText.setVisibility(View.GONE);
            allTagsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a session the label stays plain "VIP". With a session it reads the private static
     * userInfo field of UserSession by reflection, then calls getGroup and getGroup_name on the
     * result. "SVIP" is tested first because any name containing "SVIP" also contains "VIP"; for
     * example, a group name containing "SVIP" selects the SVIP label. Any reflection failure, null
     * value or other name falls through to "VIP".
     */
    public final void updateVipLabel() {
        if (vipText == null) return;
        
        // 未登录状态：显示"VIP"
        if (!UserSession.hasSession()) {
            vipText.setText("VIP");
            return;
        }
        
        // 已登录状态：根据用户等级显示对应文本
        try {
            // 使用反射读取 n3.userInfo
            Class<?> n3Class = Class.forName("app.session.UserSession");
            java.lang.reflect.Field userInfoField = n3Class.getDeclaredField("userInfo");
            userInfoField.setAccessible(true);
            Object userInfo = userInfoField.get(null);
            
            if (userInfo != null) {
                Object group = userInfo.getClass().getMethod("getGroup").invoke(userInfo);
                if (group != null) {
                    String groupName = (String) group.getClass().getMethod("getGroup_name").invoke(group);
                    if (groupName != null) {
                        if (groupName.contains("SVIP")) {
                            vipText.setText("续SVIP");
                            return;
                        } else if (groupName.contains("VIP")) {
                            vipText.setText("续VIP");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 默认显示"VIP"
        vipText.setText("VIP");
    }

    /**
     * findViewById returns null for ids missing from the inflated layout, which is why later code
     * checks several of these fields.
     */
    public final void bindViews(@NonNull View rootView) {
        topBgImage = rootView.findViewById(R.id.iv_home_top_bg);
        gradientOverlay = rootView.findViewById(R.id.gradient_overlay);
        headerContainer = rootView.findViewById(R.id.header_container);
        logoImage = rootView.findViewById(R.id.iv_home_logo);
        seekContainer = rootView.findViewById(R.id.fl_home_seek);
        
        searchDivider = rootView.findViewById(R.id.v_search_divider);
        
        seekText = rootView.findViewById(R.id.tv_home_seek);
        allTagsText = rootView.findViewById(R.id.tv_home_all);
        vipText = rootView.findViewById(R.id.tv_home_vip);
        noNetworkLayout = rootView.findViewById(R.id.layout_no_network);
        allTabsIcon = rootView.findViewById(R.id.iv_all_tabs);


        tabLayout = rootView.findViewById(R.id.tl_home);
        viewPager = rootView.findViewById(R.id.vp_home);
    }

    // ==================== 滚动监听相关方法 ====================

    public final void registerScrollListener(View view) {
        // Skips null views and views already registered, so walking a hierarchy twice does not
        // stack listeners.
        if (view == null || scrollViews.contains(view)) return;

        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            // Any layout manager that is not a LinearLayoutManager is treated as vertical.
            // GridLayoutManager extends LinearLayoutManager, so its orientation is checked.
            // Horizontal lists get no listener, but their children are still walked below.
            boolean vertical = !(lm instanceof LinearLayoutManager) ||
                    ((LinearLayoutManager) lm).getOrientation() == RecyclerView.VERTICAL;

            if (vertical) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                        super.onScrolled(rv, dx, dy);
                        if (dy != 0) {
                            // Uses the absolute offset reported by the list instead of adding up
                            // dy, so the header matches the list's real position after jumps or
                            // layout changes.
                            scrollY = rv.computeVerticalScrollOffset();
                            updateHeaderGradient(scrollY);
                        }
                    }
                });
                scrollViews.add(view);
            }
        } else if (view instanceof NestedScrollView) {
            ((NestedScrollView) view).setOnScrollChangeListener(
                    (NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) ->
                            onNestedScrollChanged(v, x, y, oldX, oldY)
            );
            // NestedScrollView keeps a single scroll-change listener, so any listener the page set
            // before is replaced by this one.
            scrollViews.add(view);
        } else if (view.isScrollContainer()) {
            view.setOnScrollChangeListener(
                    (v, x, y, oldX, oldY) -> onViewScrollChanged(v, x, y, oldX, oldY)
            );
            scrollViews.add(view);
        }

        // Recurses through every child, including the item views a RecyclerView holds at this
        // moment. Vertical lists nested in items are registered as well, while items bound later
        // are not visited.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                registerScrollListener(group.getChildAt(i));
            }
        }
    }

    /**
     * If the page's fragment or its view does not exist yet, registration is retried every 50 ms
     * until it does. A missing adapter ends the attempt, and exceptions are printed rather than
     * rethrown.
     */
    public final void registerPageScrollListeners(int position) {
        if (pagerAdapter == null) return;

        try {
            androidx.fragment.app.Fragment fragment = pagerAdapter.getCachedFragment(position);
            View fragmentView = fragment != null ? fragment.getView() : null;

            if (fragmentView != null) {
                registerScrollListener(fragmentView);
            } else {
                viewPager.postDelayed(() -> retryRegisterScrollListeners(position), 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retryRegisterScrollListeners(int position) {
        registerPageScrollListeners(position);
    }

    /**
     * Both scroll callbacks pass the absolute y offset, so the header follows the view's real
     * position.
     */
    private void onNestedScrollChanged(NestedScrollView v, int x, int y, int oldX, int oldY) {
        scrollY = y;
        updateHeaderGradient(y);
    }

    private void onViewScrollChanged(View v, int x, int y, int oldX, int oldY) {
        scrollY = y;
        updateHeaderGradient(y);
    }

    // ==================== Logo加载 ====================

    public final void loadLogo() {
        // Reads the "nav" JSON from ConfigStore. A remote URL is used only when logoType is
        // "image", and logoType defaults to "text". Any parse error or empty URL falls back to the
        // bundled logo.
        if (logoImage == null) return;

        String logoImageUrl = "";
        
        // 从nav配置中获取logo信息
        try {
            String nav = ConfigStore.getString("nav");
            if (!android.text.TextUtils.isEmpty(nav)) {
                org.json.JSONObject navJson = new org.json.JSONObject(nav);
                String logoType = navJson.optString("logoType", "text");
                if ("image".equalsIgnoreCase(logoType)) {
                    logoImageUrl = navJson.optString("logoImage", "");
                }
            }
        } catch (Exception ignored) {
        }

        if (android.text.TextUtils.isEmpty(logoImageUrl)) {
            logoImage.setImageResource(R.drawable.home_logo);
            logoImage.setVisibility(View.VISIBLE);
            return;
        }

        // Hides the view while the image loads so a stale or empty logo is not shown. Both
        // listener outcomes make it visible again, and returning false lets Glide set the image or
        // the error drawable.
        logoImage.setImageDrawable(null);
        logoImage.setVisibility(View.INVISIBLE);

        Glide.with(this)
                .load(logoImageUrl)
                .error(R.drawable.home_logo)
                .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                        if (logoImage != null) logoImage.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                                   Object model, Target<android.graphics.drawable.Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if (logoImage != null) logoImage.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(logoImage);
    }

    // ==================== 渐变和透明度处理 ====================

    public final void applyHeaderAlpha(float alpha, Bitmap topBarBmp) {
        // alpha runs from 0 at the top to 1 at full fade, and it drives the solid background
        // directly.
        if (topBgImage != null) {
            topBgImage.setAlpha(alpha);
        }

        if (gradientOverlay != null) {
            // The overlay fades 1.5 times faster than the background appears. alpha 0.4 gives an
            // overlay alpha of 0.4, and at alpha 2/3 or above the overlay is gone.
            float overlayAlpha = Math.max(0, 1 - alpha * 1.5f);
            gradientOverlay.setAlpha(overlayAlpha);
        }

        Context context = getContext();
        boolean isDarkMode = ExploreBackgrounds.isDarkMode(context);

        // In light mode every header element is blended from a color for the transparent state to
        // one for the opaque white header. In dark mode, or without a context, fixed resources are
        // used whatever the alpha.
        if (!isDarkMode && context != null) {
            float density = getResources().getDisplayMetrics().density;
            // Corner radius of 5 dp converted to pixels with the display density.
            int radius = (int) (5 * density);

            int searchStartColor = Color.argb(22, 255, 255, 255);
            int searchEndColor = Color.parseColor("#FFF0F1F4");
            int searchBgColor = blendColor(alpha, searchStartColor, searchEndColor);

            int strokeEndColor = Color.argb(51, 0, 0, 0);
            // Starts from fully transparent. At ratio 0.5 the stroke alpha is 0 + round(25.5) =
            // 26, so the border appears gradually as the header fills in.
            int strokeColor = blendColor(alpha, 0, strokeEndColor);

            if (seekContainer != null) {
                // A new background is built on each call because its color changes with every
                // scroll step. The stroke is 0.6 dp wide and never thinner than 1 px.
                GradientDrawable searchBg = new GradientDrawable();
                searchBg.setColor(searchBgColor);
                searchBg.setCornerRadius(radius);
                searchBg.setStroke(Math.max(1, (int)(0.6f * density)), strokeColor);
                seekContainer.setBackground(searchBg);
            }

            // The "all" button's background is restyled only while it is shown, but its text color
            // below is updated either way.
            if (allTagsText != null && allTagsText.getVisibility() == View.VISIBLE) {
                GradientDrawable allBg = new GradientDrawable();
                allBg.setColor(searchBgColor);
                allBg.setCornerRadius(radius);
                allBg.setStroke(Math.max(1, (int)(0.6f * density)), strokeColor);
                allTagsText.setBackground(allBg);
            }

            int searchTextStartColor = 0xFFFFFFFF;
            int searchTextEndColor = Color.parseColor("#FF8E8E93");
            int searchTextColor = blendColor(alpha, searchTextStartColor, searchTextEndColor);

            if (seekText != null) {
                seekText.setTextColor(searchTextColor);

                // Relative drawables put the end icon at index 2. If none is set there, the
                // absolute right drawable is used. mutate() keeps the tint from spreading to other
                // users of the same drawable.
                Drawable[] drawables = seekText.getCompoundDrawablesRelative();
                Drawable endIcon = (drawables != null && drawables.length > 2) ? drawables[2] : null;
                if (endIcon == null) {
                    Drawable[] abs = seekText.getCompoundDrawables();
                    endIcon = (abs != null && abs.length > 2) ? abs[2] : null;
                }
                if (endIcon != null) {
                    endIcon.mutate().setColorFilter(searchTextColor, PorterDuff.Mode.SRC_IN);
                }
            }

            if (allTagsText != null) {
                allTagsText.setTextColor(searchTextColor);
            }

            if (searchDivider != null) {
                int divStartColor = 0x33FFFFFF;
                int divEndColor = 0x1F000000;
                int dividerColor = blendColor(alpha, divStartColor, divEndColor);
                searchDivider.setBackgroundColor(dividerColor);
            }

            int tabSelectedEndColor = Color.parseColor("#FF1D1B20");
            // The selected tab moves from the theme primary color to a dark color as the header
            // turns white.
            int tabSelectedColor = blendColor(alpha, ThemeUtils.getPrimaryColor(context), tabSelectedEndColor);
            
            int tabUnselectedStartColor = Color.parseColor("#80FFFFFF");
            int tabUnselectedEndColor = Color.parseColor("#FF8E8E93");
            int tabUnselectedColor = blendColor(alpha, tabUnselectedStartColor, tabUnselectedEndColor);

            if (tabLayout != null) {
                // Sets the colors through the TabLayout and also directly on each TextView inside
                // every tab view, so labels that are already laid out change at once and are kept
                // bold.
                tabLayout.setTabTextColors(tabUnselectedColor, tabSelectedColor);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null && tab.view != null) {
                        for (int j = 0; j < tab.view.getChildCount(); j++) {
                            View tabView = tab.view.getChildAt(j);
                            if (tabView instanceof TextView) {
                                TextView textView = (TextView) tabView;
                                int textColor = tab.isSelected() ? tabSelectedColor : tabUnselectedColor;
                                textView.setTextColor(textColor);
                                textView.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        }
                    }
                }
            }

            if (allTabsIcon != null) {
                int iconStartColor = 0xFFFFFFFF;
                int iconEndColor = Color.parseColor("#FF1D1B20");
                int iconColor = blendColor(alpha, iconStartColor, iconEndColor);
                allTabsIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (seekContainer != null) {
                // Dark mode uses fixed drawables and white text with no blending, so scrolling
                // changes only the background and overlay alpha.
                seekContainer.setBackgroundResource(R.drawable.bg_skip);
            }

            if (allTagsText != null) {
                allTagsText.setBackgroundResource(R.drawable.bg_skip);
                allTagsText.setTextColor(0xFFFFFFFF);
            }

            if (seekText != null) {
                seekText.setTextColor(0xFFFFFFFF);

                Drawable[] drawables = seekText.getCompoundDrawablesRelative();
                Drawable endIcon = (drawables != null && drawables.length > 2) ? drawables[2] : null;
                if (endIcon == null) {
                    Drawable[] abs = seekText.getCompoundDrawables();
                    endIcon = (abs != null && abs.length > 2) ? abs[2] : null;
                }
                if (endIcon != null) {
                    endIcon.mutate().clearColorFilter();
                }
            }

            if (searchDivider != null) {
                searchDivider.setBackgroundResource(R.drawable.search_divider);
            }

            if (tabLayout != null) {
                int tabUnselectedColor = Color.parseColor("#80FFFFFF");
                int tabSelectedColor = 0xFFFFFFFF;
                tabLayout.setTabTextColors(tabUnselectedColor, tabSelectedColor);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null && tab.view != null) {
                        for (int j = 0; j < tab.view.getChildCount(); j++) {
                            View tabView = tab.view.getChildAt(j);
                            if (tabView instanceof TextView) {
                                TextView textView = (TextView) tabView;
                                int textColor = tab.isSelected() ? tabSelectedColor : tabUnselectedColor;
                                textView.setTextColor(textColor);
                                textView.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        }
                    }
                }
            }

            if (allTabsIcon != null) {
                // Removes the tint added in light mode so the icon shows its own colors in dark
                // mode.
                allTabsIcon.clearColorFilter();
            }
        }
    }

    /**
     * Clamps the ratio to 0..1 and linearly interpolates each ARGB channel with rounding, then
     * packs the channels back together. For example, a start alpha of 22 and an end alpha of 255
     * at ratio 0.5 give 22 + round(116.5) = 139. Each result channel lies between its start and
     * end values, so it stays within 0..255.
     */
    public static int blendColor(float ratio, int startColor, int endColor) {
        ratio = Math.max(0, Math.min(1, ratio));

        int startA = (startColor >> 24) & 0xFF;
        int startR = (startColor >> 16) & 0xFF;
        int startG = (startColor >> 8) & 0xFF;
        int startB = startColor & 0xFF;

        int endA = (endColor >> 24) & 0xFF;
        int endR = (endColor >> 16) & 0xFF;
        int endG = (endColor >> 8) & 0xFF;
        int endB = endColor & 0xFF;

        int a = startA + Math.round((endA - startA) * ratio);
        int r = startR + Math.round((endR - startR) * ratio);
        int g = startG + Math.round((endG - startG) * ratio);
        int b = startB + Math.round((endB - startB) * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns 0 at or above the top and 1 at or beyond fadeDistance. In between it applies
     * smoothstep, which is flat at both ends, so the fade starts and finishes gently. With
     * fadeDistance 720 and scrollY 180, t is 0.25 and the result is 0.0625 × 2.5 = 0.15625; at t
     * 0.5 the result is 0.5.
     */
    public final float computeFadeRatio(int scrollY) {
        if (scrollY <= 0 || fadeDistance <= 0) return 0;
        if (scrollY >= fadeDistance) return 1;

        // smoothstep 缓动
        float t = scrollY / (float) fadeDistance;
        return t * t * (3f - 2f * t);
    }

    /**
     * Needs the fragment attached, because getActivity() is used without a check. The clamp keeps
     * the fade distance between 400 and 1000 px on any density.
     */
    public final void initHeaderMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float density = metrics.density;
        fadeDistance = (int) (FADE_DISTANCE_BASE * density);
        fadeDistance = Math.max(400, Math.min(1000, fadeDistance));

        LogUtils.d("HeaderGradient", "屏幕密度: " + density + ", 完整渐变距离: " + fadeDistance + "px");
    }

    // 获取当前标签页的状态，如果不存在则创建
    public final HeaderState getCurrentHeaderState() {
        // States are created on first use, including the placeholder under key -1 used while a
        // swipe is under way.
        HeaderState state = headerStates.get(currentTabIndex);
        if (state == null) {
            state = new HeaderState();
            headerStates.put(currentTabIndex, state);
        }
        return state;
    }

    // ==================== 业务逻辑方法 ====================

    public final void loadTypeList() {
        // Reset before the network check, so an offline attempt also leaves the flag false and
        // onResume tries again later.
        typesLoaded = false;
        
        // 检查网络状态，显示/隐藏无网络横幅
        if (!NetworkUtils.isConnected()) {
            // Offline: the offline strip is shown and no request is made.
            if (noNetworkLayout != null) {
                noNetworkLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            if (noNetworkLayout != null) {
                noNetworkLayout.setVisibility(View.GONE);
            }
        }

        // If ApiGuard.isBlocked reports the service, the method returns without requesting
        // anything.
        CategoryApi service = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isBlocked(service)) {
            return;
        }
        
        // Fetches on the IO scheduler and delivers on the main thread. onTerminateDetach drops
        // references to this observer once the stream ends, and retryWhen resubscribes on failure
        // as RetryWithDelay directs.
        service.getRootCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<TypeBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps a single tracked request: a new subscription disposes of any
                        // earlier one still pending, so overlapping loads cannot both deliver.
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                            requestDisposable = null;
                        }
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> result) {
                        if (result != null && result.isSuccess()) {
                            // getData() is used without a null check on a successful result.
                            typesLoaded = true;

                            List<TypeBean> rawList = result.getData().getList();
                            List<TypeBean> displayList = rawList != null ? rawList : new java.util.ArrayList<>();
                            // Keeps only entries with parent id 0, skipping nulls. If no entry
                            // qualifies, the unfiltered list is shown instead.
                            if (rawList != null && !rawList.isEmpty()) {
                                List<TypeBean> filteredList = new java.util.ArrayList<>();
                                
                                // 只保留一级分类
                                for (TypeBean type : rawList) {
                                    if (type == null) continue;
                                    if (type.getParentId() == 0) {
                                        filteredList.add(type);
                                    }
                                }
                                
                                // 如果过滤后为空，使用全部数据
                                if (!filteredList.isEmpty()) {
                                    displayList = filteredList;
                                }
                            }

                            // Sorts by type id in ascending order: the ids are collected and
                            // sorted, then each id collects its matching items in turn. For
                            // example, ids 5, 2, 9 come out as 2, 5, 9. An id that occurs k times
                            // makes each of its items appear k times.
                            List<TypeBean> sortedList = new java.util.ArrayList<>();
                            java.util.List<Integer> idList = new java.util.ArrayList<>();
                            for (TypeBean type : displayList) {
                                idList.add(type.getTypeId());
                            }
                            java.util.Collections.sort(idList);
                            for (int i = 0; i < idList.size(); i++) {
                                for (int j = 0; j < displayList.size(); j++) {
                                    TypeBean type = displayList.get(j);
                                    if (idList.get(i) == type.getTypeId()) {
                                        sortedList.add(type);
                                    }
                                }
                            }

                            // Stored even when the adapter does not exist yet, so that setupPager
                            // can add the types when the view is built again.
                            typeList = sortedList;
                            if (pagerAdapter != null) {
                                pagerAdapter.addTypes(sortedList);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only prints the error. typesLoaded stays false, so the next onResume
                        // retries.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Copies up to six hot words from App.searchHotWords into the search hint rotation. With no
     * words, the marquee is left unconfigured.
     */
    public final void setupSearchMarquee() {
        List<String> searchTexts = new ArrayList<>();

        if (App.searchHotWords != null && !App.searchHotWords.isEmpty()) {
            searchTexts.addAll(App.searchHotWords);
        }

        if (searchTexts.size() > 6) {
            searchTexts = searchTexts.subList(0, 6);
        }

        if (seekText != null && !searchTexts.isEmpty()) {
            seekText.setTextList(searchTexts);
            seekText.setInterval(3000);
            seekText.startMarquee();
        }
    }

    public final void setupPager() {
        // The adapter starts with a single fixed first page. Types that were already loaded are
        // added straight away, which matters when the view is recreated after loadTypeList has
        // finished.
        pagerAdapter = new HomePagerStateAdapter(requireActivity(), "推荐");
        if (typeList != null) {
            pagerAdapter.addTypes(typeList);
        }
        viewPager.setAdapter(pagerAdapter);
        
        // 禁用ViewPager2的状态保存
        viewPager.setSaveEnabled(false);
        
        // 设置预加载数为1
        viewPager.setOffscreenPageLimit(1);
        // 显式启用用户输入（确保可以滑动切换）
        viewPager.setUserInputEnabled(true);
        
        // 禁用ViewPager2内部RecyclerView的过度滚动效果
        try {
            // Reaches ViewPager2's private inner RecyclerView to switch off the overscroll glow.
            // If the field is missing or not accessible, the error is silently ignored and the
            // default glow remains.
            java.lang.reflect.Field fieldRecyclerView = ViewPager2.class.getDeclaredField("mRecyclerView");
            fieldRecyclerView.setAccessible(true);
            androidx.recyclerview.widget.RecyclerView recyclerView = (androidx.recyclerview.widget.RecyclerView) fieldRecyclerView.get(viewPager);
            if (recyclerView != null) {
                recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        } catch (Exception e) {
            // 反射失败时忽略
        }

        // The mediator is created now but attached in a posted task, after the adapter is set and
        // the current message has finished.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTabTitle(tab, position));
        viewPager.post(() -> attachTabLayoutMediator());


        // Handles tab taps that the pager callback may not have handled yet. A repeat of the same
        // tab is ignored. The previous label is scaled back, clipping is switched off so a scaled
        // label is not cut, and the shared index, fade and toolbar buttons are updated.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogUtils.e("选项卡切换！" + tab.toString());
                if (tab != lastSelectedTab) {
                    lastSelectedTab = tab;
                    if (selectedTabView != null) {
                        selectedTabView.animate().scaleX(1.0f).scaleY(1.0f).start();
                    }
                    ViewGroup tabViews = tab.view;
                    tabViews.setClipChildren(false);
                    tabViews.setClipToPadding(false);
                    // Takes the tab view's child at index 1 as the label; the bold typeface is
                    // applied only if that child is a TextView.
                    View textView = tabViews.getChildAt(1);
                    textView.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .start();
                    if (textView instanceof TextView) {
                        ((TextView) textView).setTypeface(Typeface.DEFAULT_BOLD);                    }
                    currentTabIndex = tab.getPosition();
                    restoreScrollFromState();
                    updateTabButtons(currentTabIndex);
                    selectedTabView = textView;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Same label lookup for the tab that lost selection; it is kept bold as well.
                View textView = tab.view.getChildAt(1);
                if (textView instanceof TextView) {
                    ((TextView) textView).setTypeface(Typeface.DEFAULT_BOLD);                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        
        // 设置搜索框走马灯
        setupSearchMarquee();
        
        // 按语言环境设置布局方向
        try {
            // Lets the layout mirror for right-to-left locales.
            View rootView = getView();
            if (rootView != null) {
                rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            }
        } catch (Exception e) {
            // 忽略错误
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // From any tab other than the first, Back returns to the first tab and consumes the event.
        // Otherwise the base class decides.
        if (tabLayout != null && tabLayout.getSelectedTabPosition() != 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
                return true;
            }
        }

        return super.onBackPressedSupport();
    }

    @Override
    public void onDestroyView() {
        // 清理TabLayoutMediator
        if (tabMediator != null) {
            // Detaching removes the mediator's links to the pager and tab strip before the views
            // are destroyed. onViewCreated builds a new mediator for the next view.
            tabMediator.detach();
            tabMediator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
    }

    /**
     * Because the parameter type is Object, EventBus with its default inheritance setting delivers
     * every posted event here, so the VIP label is refreshed on any event, not just logout.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onLogout(Object event) {
        // 登出时更新VIP标签显示为"VIP"
        updateVipLabel();
    }

    /**
     * Same as onLogout: with an Object parameter this also runs for every posted event.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onLoginSuccess(Object event) {
        // 登录成功后更新VIP标签显示（根据会员等级）
        updateVipLabel();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume. EventBus throws if the same
        // subscriber is registered twice, so the two calls must stay paired.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onPause();
        // Cancels the category request so no result arrives while paused. onResume reloads it if
        // typesLoaded is still false.
        disposeRequest();
        if (seekText != null) {
            seekText.stopMarquee();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // Retries the category load until one attempt succeeds.
        if (!typesLoaded) {
            loadTypeList();
        }
        // 更新网络状态显示
        updateNetworkBanner();

        // 按深色模式更新顶部背景色
        boolean isDarkMode = ExploreBackgrounds.isDarkMode(getContext());
        // Recomputes the solid header color in case dark mode changed while paused, then reapplies
        // the fade for the stored offset.
        headerBgColor = isDarkMode ? Color.BLACK : Color.WHITE;
        if (topBgImage != null) {
            topBgImage.setImageDrawable(new ColorDrawable(headerBgColor));
        }

        // 重新计算透明度
        updateHeaderGradient(scrollY);

        if (seekText != null) {
            seekText.startMarquee();
        }

        // 更新VIP标签显示
        updateVipLabel();

        // Reloads the logo each time, so a changed "nav" config is picked up on resume.
        loadLogo();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because every later step reads these fields.
        bindViews(view);

        boolean isDarkMode = ExploreBackgrounds.isDarkMode(getContext());
        headerBgColor = isDarkMode ? Color.BLACK : Color.WHITE;

        setupWindowStatusBar();
        // The pager and adapter must exist before the header metrics and the page listener are set
        // up, since setupPageListener registers on the pager and posts touch tracking that reads
        // the adapter.
        setupPager();

        loadLogo();
        updateNetworkBanner();

        initHeaderBackground();
        setupPageListener();

        if (allTabsIcon != null) {
            allTabsIcon.setContentDescription(AppText.allTabsDescription());
            allTabsIcon.setOnClickListener(this::onAllTagsClick);
        }
        // These click listeners assume the layout contains all three views, because they are not
        // null-checked.
        allTagsText.setOnClickListener(this::onTabScreenClick);
        seekText.setOnClickListener(this::onSearchClick);
        vipText.setOnClickListener(this::onVipClick);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void setTopBarBg(TopBarStyle topBarStyle) {
        // Color-only backgrounds are ignored. Only bitmap events, or events with no bitmap at all,
        // change the stored state.
        if (topBarStyle.isColorBackground()) {
            LogUtils.d("HeaderGradient", "忽略颜色背景事件");
            return;
        }

        // Stores the banner in the current tab's state and marks the tab as having received a
        // style event. Near the top, at 10 px or less of shared scrollY, the header is forced back
        // to its transparent look with the overlay fully opaque.
        if (topBarStyle.getBackgroundBitmap() != null) {
            // 使用当前标签页的状态对象
            HeaderState state = getCurrentHeaderState();
            state.banner = topBarStyle.getBackgroundBitmap();
            state.initialized = true;

            LogUtils.d("HeaderGradient", "接收到标签页 " + currentTabIndex + " 的Banner背景");

            if (scrollY <= 10) {
                if (topBgImage != null) {
                    topBgImage.setAlpha(0f);
                }
                if (gradientOverlay != null) {
                    gradientOverlay.setVisibility(View.VISIBLE);
                    gradientOverlay.setAlpha(1f);
                }
            }
        } else {
            // With no bitmap, the tab records an explicit null banner. It is still marked
            // initialized and gets the same near-top reset.
            HeaderState state = getCurrentHeaderState();
            state.banner = null;
            state.initialized = true;
            if (scrollY <= 10) {
                if (topBgImage != null) {
                    topBgImage.setAlpha(0f);
                }
                if (gradientOverlay != null) {
                    gradientOverlay.setVisibility(View.VISIBLE);
                    gradientOverlay.setAlpha(1f);
                }
            }
        }
    }

    @Override
    public int getLayoutResID() {
        // Supplies the layout that the base fragment inflates before onViewCreated runs.
        return R.layout.fragment_home;
    }
}
