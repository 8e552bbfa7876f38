/*
 * Runs the downloads screen: a two-page pager for in-progress and finished downloads under a tab
 * strip, a header with edit and settings controls, a bottom bar for multi-select deletion, and a
 * storage summary line. onViewCreated binds views, applies the page header, builds the view model
 * and pager, wires clicks, starts observing both task lists and starts a storage calculation, in
 * that order, because later steps read fields the earlier ones set. Edit mode and selection are
 * shared state: this fragment switches them and tells the current child page, and the child pages
 * report selection back through the SelectionListener callbacks. Two emptiness flags fed by the
 * task observers decide whether the edit button shows and when the storage summary is recomputed
 * on a background thread.
 */
package cn.zentetra.vod.ui.down;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import download.presentation.viewmodel.DownloadViewModel;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.ui.settings.DownloadPathActivity;
import cn.zentetra.vod.ui.settings.PlayDownloadActivity;

import com.blankj.utilcode.util.LogUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.PageHeaderNav;
import app.config.ThemeUtils;

import app.download.ui.DownloadPagerAdapter;

import listener.SelectionListener;

import app.core.AppContainer;

/**
 * Serves as the SelectionListener for its two child pages, which report their selection counts and
 * ask it to enter edit mode.
 */
public class DownloadFragment extends BaseMainFragment implements SelectionListener {

    private static final String TAG = "DownloadFragment";

    public TextView titleView;
    public TextView editButton;
    public ImageView settingsButton;
    public ImageView moreButton;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public LinearLayout bottomActions;
    public TextView selectAllButton;
    public TextView deleteButton;
    public TextView selectedCountView;
    public TextView storageInfoView;

    /**
     * While true, edit mode is on for the current page; a page switch calls exitEditMode, which
     * clears it on both pages.
     */
    public boolean editMode = false;
    /**
     * Tracks whether every item on the current page is selected; toggleSelectAll,
     * onSelectionChanged and syncSelectAllState set it.
     */
    public boolean allSelected = false;
    public int selectedCount = 0;

    public DownloadViewModel viewModel;

    /**
     * selectedTab is the tab shown enlarged. selectedTabView is the view that was scaled, either
     * the tab's text1 label or the whole tab view, kept so it can be scaled back to 1.0 on the
     * next page change.
     */
    public TabLayout.Tab selectedTab;
    public View selectedTabView;

    public Fragment downloadingFragment;
    public Fragment downloadedFragment;
    /**
     * Only the task observers write these two flags. updateEditButtonVisibility reads
     * hasDownloadingTasks on page 0 and hasDownloadedTasks on page 1.
     */
    public boolean hasDownloadingTasks = false;
    public boolean hasDownloadedTasks = false;
    /**
     * Holds the result of applyPageHeader. When true, the edit button stays hidden and the
     * more-menu stands in for edit and settings.
     */
    public boolean restricted = false;

    /**
     * Attaches an empty argument bundle, so the fragment reads no arguments.
     */
    public static DownloadFragment newInstance() {
        Bundle args = new Bundle();
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_download;
    }

    /**
     * 设置页面切换监听器
     */
    public final void setupPageListener() {
        // This listener is added after setupWithViewPager. ViewPager does not call onPageSelected
        // for the page already showing, which is why setupContent scales tab 0 by hand.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public int lastPosition = 0;
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 页面滚动过程中的回调
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "选项卡切换！页面位置：" + position);
                try {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    // Skips the scaling when this tab is already the selected one, so a repeated
                    // callback does not animate it again.
                    if (tab != null && tab != selectedTab) {
                        selectedTab = tab;

                        // 恢复之前选中tab的缩放
                        if (selectedTabView != null) {
                            selectedTabView.animate().scaleX(1.0f).scaleY(1.0f).start();
                        }

                        // Child 0 of the TabLayout is the strip that holds one view per tab, so
                        // its child at position is this page's tab view.
                        View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position);
                        if (tabView != null) {
                            TextView titleView = null;
                            try {
                                titleView = tabView.findViewById(android.R.id.text1);
                            } catch (Exception ignored) {}

                            // Scales only the label when the tab has a standard text1 view and
                            // otherwise scales the whole tab, then remembers whichever view it
                            // scaled.
                            if (titleView == null) {
                                tabView.animate().scaleX(1.1f).scaleY(1.1f).start();
                                selectedTabView = tabView;
                            } else {
                                titleView.animate().scaleX(1.1f).scaleY(1.1f).start();
                                selectedTabView = titleView;
                            }
                        }
                    }
                    
                    // 页面切换时退出编辑模式
                    if (editMode) {
                        exitEditMode();
                    }
                    
                    // 每次页面切换后检查编辑按钮显示状态
                    updateEditButtonVisibility();

                    lastPosition = position;
                } catch (Exception e) {
                    Log.e(TAG, "Tab选择出错：" + e.getMessage(), e);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                // 页面滚动状态改变时的回调
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // 页面滚动停止，同步全选按钮状态和编辑按钮显示
                    if (editMode) {
                        syncSelectAllState();
                    }
                    updateEditButtonVisibility();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first because the result of applyPageHeader changes their visibility at
        // once, and every later step uses them.
        bindViews(view);
        restricted = PageHeaderNav.applyPageHeader(view, "download");
        if (restricted) {
            titleView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
        }
        // setupContent creates viewModel, which observeTasks and calculateStorage both read, so it
        // has to run before them.
        setupContent();
        bindClickListeners();
        observeTasks();
        refreshStorageInfo();
    }

    /**
    * 初始化所有视图引用，统一管理findViewById调用
    */
    public final void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_title);
        editButton = view.findViewById(R.id.tv_edit);
        settingsButton = view.findViewById(R.id.iv_settings);
        moreButton = view.findViewById(R.id.iv_download_header_more);
        tabLayout = view.findViewById(R.id.tl_download);
        viewPager = view.findViewById(R.id.vp_download);
        bottomActions = view.findViewById(R.id.ll_bottom_actions);
        selectAllButton = view.findViewById(R.id.btn_select_all);
        deleteButton = view.findViewById(R.id.btn_delete_selected);
        selectedCountView = view.findViewById(R.id.tv_selected_count);
        storageInfoView = view.findViewById(R.id.tv_storage_info);
        // The more button may be missing from the layout, hence the null check; its listener
        // builds a fresh popup on each click.
        if (moreButton != null) {
            moreButton.setOnClickListener(this::onMoreClick);
        }
    }

    /**
    * 设置基本内容，包括标题、ViewModel和选项卡
    */
    public final void setupContent() {
        titleView.setText(getString(R.string.download));
        editButton.setText(getString(R.string.edit));
        editButton.setVisibility(View.GONE);
        // initNotificationService below runs each time the view is created, with this fragment's
        // context.
        ViewModelProvider.Factory factory = AppContainer.getInstance().getViewModelFactory();
        // The ViewModel is obtained from the App (a ViewModelStoreOwner) rather than from this
        // fragment.
        viewModel = new ViewModelProvider(App.getInstance(), factory)
                .get(DownloadViewModel.class);
        // 初始化通知服务
        viewModel.initNotificationService(requireContext());
        
        // The order of pages added here sets the index rule used throughout the class: 0 is
        // downloading and 1 is downloaded.
        List<Fragment> list = new ArrayList<>();
        // 创建独立的Fragment实例
        downloadingFragment = AllDownloadActivity.DownloadingFragment.Companion.create();
        downloadedFragment = AllDownloadActivity.DownloadedFragment.Companion.create();
        list.add(downloadingFragment);
        list.add(downloadedFragment);
        // Using the child fragment manager ties both pages to this fragment's lifecycle.
        DownloadPagerAdapter adapter = new DownloadPagerAdapter(getChildFragmentManager(), list, getActivity());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        setupTabIndicator();
        setupPageListener();

        // Scales the first tab with the same text1-or-whole-view rule as onPageSelected, and seeds
        // selectedTab and selectedTabView so the next page change can undo the scaling.
        if (tabLayout.getTabCount() > 0) {
            selectedTab = tabLayout.getTabAt(0);
            if (selectedTab != null) {
                View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                if (tabView != null) {
                    TextView titleView = null;
                    try {
                        titleView = tabView.findViewById(android.R.id.text1);
                    } catch (Exception ignored) {}
                    if (titleView == null) {
                        tabView.animate().scaleX(1.1f).scaleY(1.1f).start();
                        selectedTabView = tabView;
                    } else {
                        titleView.animate().scaleX(1.1f).scaleY(1.1f).start();
                        selectedTabView = titleView;
                    }
                }
            }
        }
        
        // 不在这里立即检查编辑按钮显示状态，等数据加载完成后再检查
        editButton.setVisibility(View.GONE); // 默认隐藏
    }

    /**
     * 更新编辑按钮的显示状态
     */
    public final void updateEditButtonVisibility() {
        // Restricted mode overrides the task flags entirely.
        if (restricted) {
            editButton.setVisibility(View.GONE);
            return;
        }
        // 根据当前页面和是否有任务来决定是否显示编辑按钮
        boolean shouldShow = false;
        
        // A page index other than 0 or 1 leaves shouldShow false. Example: on page 1 with
        // hasDownloadedTasks true, the button becomes VISIBLE.
        int currentPage = viewPager.getCurrentItem();
        if (currentPage == 0) {
            // 下载中页面，检查是否有下载中的任务
            shouldShow = hasDownloadingTasks;
            Log.d(TAG, "当前页面: 下载中, 是否有任务: " + hasDownloadingTasks + ", 是否显示编辑按钮: " + shouldShow);
        } else if (currentPage == 1) {
            // 已下载页面，检查是否有已完成的任务
            shouldShow = hasDownloadedTasks;
            Log.d(TAG, "当前页面: 已下载, 是否有任务: " + hasDownloadedTasks + ", 是否显示编辑按钮: " + shouldShow);
        }
        
        // 更新可见性
        int newVisibility = shouldShow ? View.VISIBLE : View.GONE;
        // Visibility is written only when it changes, so the log line marks real transitions.
        if (editButton.getVisibility() != newVisibility) {
            editButton.setVisibility(newVisibility);
            Log.d(TAG, "编辑按钮可见性已更新为: " + (newVisibility == View.VISIBLE ? "显示" : "隐藏"));
        }
    }

    public final void setupTabIndicator() {
        // The accent color drives both the indicator and the selected tab's text; unselected tabs
        // use the secondary text color.
        int themeColor = ThemeUtils.getAccentColor(requireContext());
        tabLayout.setSelectedTabIndicatorColor(themeColor);
        tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.color_text_secondary),
                themeColor
        );
        // The indicator is 2dp high and sized to the tab content rather than to the full tab
        // width.
        tabLayout.setSelectedTabIndicatorHeight(dp(2));
        tabLayout.setTabIndicatorFullWidth(false);
    }

    /**
     * Rounds dp times screen density. Example: dp(2) at density 2.75 gives round(5.5) = 6 pixels.
     */
    public final int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
    * 绑定所有点击事件监听器
    */
    public final void bindClickListeners() {
        // 编辑按钮点击，进入/退出编辑模式
        editButton.setOnClickListener(v -> toggleEditMode());
        
        // 设置按钮点击，进入PlayDownloadActivity
        settingsButton.setOnClickListener(v -> {
            PlayDownloadActivity.Companion.start(requireContext());
        });
        
        // 全选按钮点击
        selectAllButton.setOnClickListener(v -> toggleSelectAll());
        
        // 查找新的删除容器并添加点击监听器
        View deleteContainer = getView().findViewById(R.id.btn_delete_container);
        if (deleteContainer != null) {
            deleteContainer.setOnClickListener(v -> showDeleteConfirmDialog());
        } else {
            // 如果找不到新容器，回退到原来的TextView
            deleteButton.setOnClickListener(v -> showDeleteConfirmDialog());
        }
        
        // 为存储信息添加点击监听器
        storageInfoView.setOnClickListener(v -> {
            DownloadPathActivity.Companion.start(requireContext());
        });
    }

    public final void toggleEditMode() {
        if (editMode) {
            // 当前是编辑模式，退出编辑模式
            exitEditMode();
        } else {
            // 当前不是编辑模式，进入编辑模式
            enterEditMode();
        }
    }

    /**
     * The flag is flipped before the page is called, so selectAll gets the new value. Example:
     * from false, the page receives selectAll(true) and the button reads 取消.
     */
    public final void toggleSelectAll() {
        // 根据当前选中状态切换全选/取消全选
        allSelected = !allSelected;
        selectAllButton.setText(allSelected ? "取消" : "全选");
        
        // 让当前页面的Fragment执行全选/取消全选
        int currentPage = viewPager.getCurrentItem();
        if (currentPage == 0 && downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
            ((AllDownloadActivity.DownloadingFragment) downloadingFragment).selectAll(allSelected);
        } else if (currentPage == 1 && downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
            ((AllDownloadActivity.DownloadedFragment) downloadedFragment).selectAll(allSelected);
        }
        // 监听器会自动更新 allSelected 状态
    }

    /**
     * Turns on edit mode for the current page only and resets the bottom bar to zero selected with
     * a grey delete label. It is reached from the edit button and, through onNeedEditMode, from a
     * child page.
     */
    public void enterEditMode() {
        editMode = true;
        editButton.setText(getString(R.string.cancel));
        bottomActions.setVisibility(View.VISIBLE);
        
        // 让当前页面的Fragment进入编辑模式
        setEditModeForCurrentPage(true);
        
        // 重置全选状态和文本
        allSelected = false;
        selectAllButton.setText(getString(R.string.select_all));
        
        // 重置删除选中数
        updateSelectedCount(0);
        
        deleteButton.setText(getString(R.string.delete));
        selectedCountView.setText("(0)");
        
        // 设置初始置灰状态
        deleteButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_secondary));
        selectedCountView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_secondary));
        
        // 重新获取删除容器并设置点击监听器
        View deleteContainer = getView().findViewById(R.id.btn_delete_container);
        // Binds the container listener again on each entry, replacing the one set in
        // bindClickListeners.
        if (deleteContainer != null) {
            deleteContainer.setOnClickListener(v -> showDeleteConfirmDialog());
        }
    }

    /**
     * Clears edit mode on both pages, because it also runs after a page switch, when the page that
     * was editing is no longer current. It leaves selectedCount and allSelected as they are;
     * enterEditMode resets them on the next entry.
     */
    public final void exitEditMode() {
        editMode = false;
        editButton.setText(getString(R.string.edit));
        bottomActions.setVisibility(View.GONE);
        
        // 退出所有页面的编辑模式（不只是当前页面）
        if (downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
            // 增加额外的防护，避免Fragment未完全初始化时调用
            if (downloadingFragment.isAdded() && downloadingFragment.getView() != null) {
                ((AllDownloadActivity.DownloadingFragment) downloadingFragment).setEditMode(false);
            } else {
                Log.w(TAG, "下载中Fragment未完全初始化，跳过编辑模式设置");
            }
        }
        
        if (downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
            // 增加额外的防护，避免Fragment未完全初始化时调用
            if (downloadedFragment.isAdded() && downloadedFragment.getView() != null) {
                ((AllDownloadActivity.DownloadedFragment) downloadedFragment).setEditMode(false);
            } else {
                Log.w(TAG, "已下载Fragment未完全初始化，跳过编辑模式设置");
            }
        }
    }

    /**
    * 进入编辑模式（供Fragment调用）
    */
    @Override
    public void onNeedEditMode() {
        enterEditMode();
    }

    /**
    * 设置当前页面的编辑模式
    */
    public final void setEditModeForCurrentPage(boolean editMode) {
        // Picks the child by page index and by type. If the index and the fragment type don't
        // match, currentFragment stays null and nothing is called.
        int currentPage = viewPager.getCurrentItem();
        Fragment currentFragment = null;
        
        // 获取当前页面的Fragment
        if (currentPage == 0 && downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
            currentFragment = downloadingFragment;
        } else if (currentPage == 1 && downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
            currentFragment = downloadedFragment;
        }
        
        // 强制设置Fragment的编辑模式
        if (currentFragment != null) {
            // 增加额外的防护，避免Fragment未完全初始化时调用
            if (currentFragment.isAdded() && currentFragment.getView() != null) {
                if (currentFragment instanceof AllDownloadActivity.DownloadingFragment) {
                    ((AllDownloadActivity.DownloadingFragment) currentFragment).setEditMode(editMode);
                } else if (currentFragment instanceof AllDownloadActivity.DownloadedFragment) {
                    ((AllDownloadActivity.DownloadedFragment) currentFragment).setEditMode(editMode);
                }
            } else {
                Log.w(TAG, "Fragment未完全初始化，跳过编辑模式设置");
            }
        }
    }
    
    
    /**
     * Each child page calls this when its selection changes; the count sets the delete coloring
     * through updateSelectedCount.
     */
    @Override
    public void onSelectionChanged(int selected, boolean all) {
        // 更新选中数量
        updateSelectedCount(selected);
        
        // 更新全选状态
        allSelected = all;
        selectAllButton.setText(all ? getString(R.string.cancel) : getString(R.string.select_all));
    }

    /**
     * Reads the selected ids from the current page. With none selected it returns without a
     * dialog, so delete does nothing while the count is 0.
     */
    public final void showDeleteConfirmDialog() {
        // 根据当前页面和选中项显示不同的确认提示
        int currentPage = viewPager.getCurrentItem();
        List<String> selectedTaskIds = new ArrayList<>();
        
        // 获取选中的任务ID
        if (currentPage == 0 && downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
            selectedTaskIds = ((AllDownloadActivity.DownloadingFragment) downloadingFragment).getSelectedTaskIds();
        } else if (currentPage == 1 && downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
            selectedTaskIds = ((AllDownloadActivity.DownloadedFragment) downloadedFragment).getSelectedTaskIds();
        }
        
        if (selectedTaskIds.isEmpty()) {
            return; // 没有选中项，不显示删除确认
        }
        
        // 创建自定义删除确认弹窗
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 加载自定义布局
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_confirm, null);
        dialog.setContentView(dialogView);
        
        // 设置对话框窗口背景和大小
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog width is 85% of the screen width, so a 1080-pixel screen gives 918. The
            // transparent window background lets the custom layout's own shape show.
            window.setLayout(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.85), // 屏幕宽度的85%
                ViewGroup.LayoutParams.WRAP_CONTENT // 高度自适应
            );
        }
        
        // 根据页面类型更新确认文本
        TextView confirmTitle = dialogView.findViewById(R.id.tv_delete_message);
        // Any page other than 0 gets the downloaded-content wording.
        if (currentPage == 0) {
            // 下载中页面
            confirmTitle.setText("是否确认删除选中的下载任务？");
        } else {
            // 已下载页面
            confirmTitle.setText("是否确认删除选中的已下载内容？");
        }
        
        // 设置按钮点击事件
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        // Ids are captured when the dialog opens. markSelectedTasksAsDeleted below is called on whichever page
        // is current when confirm is tapped.
        final List<String> finalSelectedTaskIds = selectedTaskIds;
        
        // Confirm marks the selection on the page, asks the view model to drop the captured ids,
        // leaves edit mode on both pages, then closes the dialog.
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // 根据点击时的当前页面删除选中的任务
            int page = viewPager.getCurrentItem();
            if (page == 0 && downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
                ((AllDownloadActivity.DownloadingFragment) downloadingFragment).markSelectedTasksAsDeleted();
            } else if (page == 1 && downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
                ((AllDownloadActivity.DownloadedFragment) downloadedFragment).markSelectedTasksAsDeleted();
            }
            
            // 立即从UI列表中移除选中的任务
            viewModel.removeTasksWithUIUpdate(finalSelectedTaskIds);
            
            // 退出编辑模式
            exitEditMode();
            dialog.dismiss();
        });
        
        // 显示弹窗
        dialog.show();
    }

    /**
     * Picks the unit by the integer part of the base-1024 log. Example: 1536 bytes gives
     * log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so 1536/1024 prints as "1.50 KB". Zero or
     * negative input returns "0B" with no space.
     */
    public final String formatSize(long bytes) {
        if (bytes <= 0) return "0B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format("%.2f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    // 在后台线程中计算存储信息
    private void calculateStorage() {
        // Runs on the worker thread started by refreshStorageInfo. Each view update is posted back
        // with runOnUiThread, and an exception posts the error text instead.
        try {
            // 获取存储标识
            String storageLabel = DownloadPathActivity.Companion.getStorageLabel(requireContext());
            // The used size is measured in the m3u8_downloads subfolder, while free space is
            // queried on the download folder itself.
            String downloadPath = DownloadPathActivity.Companion.getDownloadPath(requireContext());
            File downloadDir = new File(downloadPath);
            File targetDir = new File(downloadDir, "m3u8_downloads");
            
            // 检查当前是否有下载任务
            long downloadSize = 0;
            
            if (viewModel != null) {
                // 检查ViewModel的数据来判断是否有任务
                boolean hasDownloadingTasks = false;
                // These locals share names with the fields but are separate. They are filled from
                // the current LiveData values, which getValue can read off the main thread.
                boolean hasCompletedTasks = false;
                
                // 没有宿主Activity时视为无任务
                if (getActivity() != null) {
                    try {
                        // 检查UI更新（在主线程中执行）
                        getActivity().runOnUiThread(() -> {
                            // The edit button is rechecked on the main thread, apart from the size
                            // result.
                            checkTaskState();
                        });
                        
                        // 检查下载中和已完成的任务在后台线程中进行
                        if (viewModel.getCompletedTasksLive().getValue() != null) {
                            hasCompletedTasks = !viewModel.getCompletedTasksLive().getValue().isEmpty();
                        }
                        
                        if (viewModel.getDownloadingTasksLive().getValue() != null) {
                            hasDownloadingTasks = !viewModel.getDownloadingTasksLive().getValue().isEmpty();
                        }
                    } catch (Exception e) {
                        LogUtils.e("获取下载任务状态出错: " + e.getMessage());
                    }
                }
                
                // The folder is measured only when at least one list is non-empty, so leftover
                // files show as 0B when both lists are empty.
                if ((hasDownloadingTasks || hasCompletedTasks) && targetDir.exists() && targetDir.isDirectory()) {
                    downloadSize = getDownloadDirSize(targetDir);
                    LogUtils.d("下载目录大小: " + formatSize(downloadSize));
                } else {
                    LogUtils.d("无下载任务，显示下载大小为0");
                }
            } else {
                LogUtils.d("ViewModel为空，显示下载大小为0");
            }
            
            // 获取剩余空间
            long availableSpace = getAvailableSpace(downloadDir);
            
            // 格式化文本字符串
            final String formattedSize = formatSize(downloadSize);
            // Both values are formatted here so the UI thread only has to set text.
            final String formattedSpace = formatSize(availableSpace);
            
            // 在主线程更新UI
            Activity activity = getActivity();
            // Skips the update if the fragment lost its activity, or the activity is finishing,
            // while the worker ran.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    showStorageInfo(activity, storageLabel, formattedSize, formattedSpace);
                });
            }
        } catch (Exception e) {
            LogUtils.e("后台计算存储信息出错: " + e.getMessage());
            // 在主线程更新UI显示错误
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    showStorageError(activity);
                });
            }
        }
    }
    
    // 检查任务状态
    private void checkTaskState() {
        if (viewModel != null) {
            // 直接更新编辑按钮显示状态，让updateEditButtonVisibility方法根据当前页面和实际任务情况来判断
            updateEditButtonVisibility();
        }
    }
    
    // 在主线程更新UI
    private void showStorageInfo(Activity activity, String storageLabel, String formattedSize, String formattedSpace) {
        // Checks that the activity is the same object as before, so a result computed under an
        // earlier host is not shown after detach or reattach.
        if (isAdded() && getActivity() == activity) {
            if (storageInfoView != null) {
                String infoText = getString(R.string.storage_download_summary_fmt, storageLabel, formattedSize, formattedSpace);
                storageInfoView.setText(infoText);
            }
        }
    }
    
    // 在主线程显示错误
    private void showStorageError(Activity activity) {
        if (isAdded() && getActivity() == activity) {
            if (storageInfoView != null) {
                storageInfoView.setText(R.string.remaining_storage_failed);
            }
        }
    }

    /**
     * 递归计算目录总字节数
     */
    public final long computeDirSizeRecursive(File dir) {
        // Sums file lengths depth-first. A missing directory, or a listing that comes back null,
        // counts as 0.
        if (dir == null || !dir.exists()) return 0;
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    total += computeDirSizeRecursive(f);
                } else {
                    total += f.length();
                }
            }
        }
        return total;
    }

    /**
     * 迭代方式计算目录总字节数，避免深度递归导致的性能和堆栈问题
     * 对大型目录在达到文件数上限后估算总大小
     */
    public final long computeDirSizeIterative(File root) {
        // Walks breadth-first and counts every entry, directories included, toward the 1000-entry
        // limit.
        if (root == null || !root.exists()) return 0;
        
        long total = 0;
        java.util.LinkedList<File> queue = new java.util.LinkedList<>();
        queue.add(root);
        
        // 计算文件数量的阈值，避免极端大目录
        int maxFiles = 1000; // 最多处理1000个文件
        int fileCount = 0;
        
        while (!queue.isEmpty() && fileCount < maxFiles) {
            File cur = queue.poll();
            File[] list = cur.listFiles();
            // A directory whose listing comes back null is skipped.
            if (list == null) continue;
            
            for (File f : list) {
                fileCount++;
                // On the 1000th entry it stops and returns the sum so far plus 20%, without adding
                // that entry. Example: 50,000,000 bytes counted returns 60,000,000.
                if (fileCount >= maxFiles) {
                    // 达到最大文件数，使用已统计的数据估算总大小
                    Log.w(TAG, "达到文件数上限，估算总大小");
                    return (long)(total * 1.2); // 增加20%估算值
                }
                
                if (f.isDirectory()) {
                    queue.add(f);
                } else {
                    total += f.length();
                }
            }
        }
        
        return total;
    }
    /**
     * Uses the capped iterative walk, so a large folder gets an estimate; an exception is logged
     * and yields 0.
     */
    public final long getDownloadDirSize(File dir) {
        if (dir == null || !dir.exists()) return 0;
        try {
            long total = computeDirSizeIterative(dir);
            LogUtils.d("目录 " + dir.getAbsolutePath() + " 大小: " + formatSize(total));
            return total;
        } catch (Exception e) {
            LogUtils.e("计算目录大小出错：" + e.getMessage());
            return 0;
        }
    }

    /**
     * 获取当前存储系统的可用空间
     */
    public final long getAvailableStorage() {
        // Free bytes on the data partition, computed as available blocks times block size; returns
        // 0 on failure.
        try {
            // 获取数据目录 - 这是全局可用空间
            android.os.StatFs stat = new android.os.StatFs(
                    android.os.Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long availableSpace = availableBlocks * blockSize;
            
            return availableSpace;
        } catch (Exception e) {
            LogUtils.e("获取可用存储空间出错：" + e.getMessage());
            return 0L;
        }
    }

    /**
     * 获取指定目录所在分区的可用空间
     */
    public final long getAvailableSpace(File directory) {
        // Free bytes on the partition that holds directory. Example: 1,000,000 available blocks of
        // 4096 bytes is 4,096,000,000 bytes, which formatSize shows as "3.81 GB". Falls back to
        // the data partition when the directory is missing or StatFs throws.
        try {
            if (directory != null && directory.exists()) {
                // 使用指定目录的StatFs
                android.os.StatFs stat = new android.os.StatFs(directory.getPath());
                long blockSize = stat.getBlockSizeLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                long availableSpace = availableBlocks * blockSize;

                return availableSpace;
            } else {
                LogUtils.e("目录不存在，无法获取可用空间");
                return getAvailableStorage();
            }
        } catch (Exception e) {
            LogUtils.e("获取目录可用空间出错：" + e.getMessage());
            return getAvailableStorage();
        }
    }

    /**
     * Shows a loading text at once, then starts a new thread on every call. Calls close together,
     * such as from onViewCreated and onResume, each compute and post their own result, and
     * whichever finishes last sets the text.
     */
    public void refreshStorageInfo() {
        // 在后台线程中执行存储信息计算，避免阻塞UI线程
        storageInfoView.setText("加载中...");
        
        // 在后台线程中计算存储信息
        new Thread(this::calculateStorage).start();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume makes changes from the path and settings screens opened here
        // show up on return.
        super.onResume();
        // 每次返回下载页面时都刷新存储信息，包括可用空间
        refreshStorageInfo();
        // 同时更新编辑按钮显示状态
        updateEditButtonVisibility();
    }

    /**
     * 同步全选按钮状态，确保按钮文本与实际状态一致
     */
    public void syncSelectAllState() {
        // 检查当前页面的全选状态
        int currentPage = viewPager.getCurrentItem();
        boolean actualAllSelected = false;
        
        // Asks the current page whether all of its tasks are selected; a mismatched page and
        // fragment type leaves the answer false.
        if (currentPage == 0 && downloadingFragment instanceof AllDownloadActivity.DownloadingFragment) {
            actualAllSelected = ((AllDownloadActivity.DownloadingFragment) downloadingFragment).isAllTasksSelected();
        } else if (currentPage == 1 && downloadedFragment instanceof AllDownloadActivity.DownloadedFragment) {
            actualAllSelected = ((AllDownloadActivity.DownloadedFragment) downloadedFragment).isAllTasksSelected();
        }
        
        // 更新Fragment的全选状态和按钮文本
        allSelected = actualAllSelected;
        selectAllButton.setText(allSelected ? "取消" : "全选");
    }
    
    /**
     * A count above 0 turns the delete label and the count red; otherwise both turn grey.
     */
    public void updateSelectedCount(int count) {
        selectedCount = count;
        selectedCountView.setText(String.format("(%d)", count));
        
        // 更新删除文字和数字的置灰状态
        if (count > 0) {
            // 有选中项时，设置为红色
            deleteButton.setTextColor(getResources().getColor(R.color.colorRed));
            selectedCountView.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            // 无选中项时，设置为置灰色
            deleteButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_secondary));
            selectedCountView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_secondary));
        }
    }

    public final void observeTasks() {
        // The observers are tied to the view lifecycle, so they stop when the view is destroyed.
        // LiveData delivers its current value when they start, which sets the flags for the first
        // time.
        viewModel.getCompletedTasksLive().observe(getViewLifecycleOwner(), tasks -> {
            updateDownloadedTaskState(tasks);
        });
        viewModel.getDownloadingTasksLive().observe(getViewLifecycleOwner(), tasks -> {
            updateDownloadingTaskState(tasks);
        });
    }
    
    /**
     * 更新下载中任务状态
     */
    private void updateDownloadingTaskState(List<?> tasks) {
        // Only a switch between empty and non-empty triggers work. Example: the flag is false and
        // 3 tasks arrive, so hadNoTasksBefore is true and !hasDownloadingTasks is false; they
        // differ, so the button and storage summary refresh. A later list of 5 changes nothing.
        boolean hadNoTasksBefore = !hasDownloadingTasks;
        hasDownloadingTasks = tasks != null && !tasks.isEmpty();
        Log.d(TAG, "下载中任务状态变化: " + (hasDownloadingTasks ? "有任务" : "无任务"));
        
        // 如果任务状态发生变化，更新编辑按钮显示和已下载大小
        if (hadNoTasksBefore != !hasDownloadingTasks) {
            updateEditButtonVisibility();
            refreshStorageInfo();
        }
    }
    
    /**
     * 更新已下载任务状态
     */
    private void updateDownloadedTaskState(List<?> tasks) {
        boolean hadNoTasksBefore = !hasDownloadedTasks;
        hasDownloadedTasks = tasks != null && !tasks.isEmpty();
        Log.d(TAG, "已完成任务状态变化: " + (hasDownloadedTasks ? "有任务" : "无任务"));
        
        // 如果任务状态发生变化，更新编辑按钮显示和已下载大小
        if (hadNoTasksBefore != !hasDownloadedTasks) {
            updateEditButtonVisibility();
            refreshStorageInfo();
        }
    }

    /**
    * 更多菜单项点击：编辑或设置
    */
    private boolean onMoreMenuItemClick(MenuItem item) {
        // Item id 1 is Edit and any other id is settings. performClick runs the listeners bound in
        // bindClickListeners, even though those buttons are hidden in restricted mode.
        View anchor = item.getItemId() == 1 ? editButton : settingsButton;
        anchor.performClick();
        return true;
    }

    private void onMoreClick(View anchor) {
        // The menu is anchored to moreButton whatever view was clicked, and it is rebuilt on every
        // click.
        PopupMenu menu = new PopupMenu(requireContext(), moreButton);
        menu.getMenu().add(0, 1, 0, getString(R.string.edit));
        menu.getMenu().add(0, 2, 1, "设置");
        menu.setOnMenuItemClickListener(this::onMoreMenuItemClick);
        menu.show();
    }
}
