/*
 * Shows a video in a system overlay window drawn over other apps, with its own player,
 * drag-to-move, corner resizing and controls that hide themselves. show() checks the overlay
 * permission, inflates the layout and starts the stored URL, builds the window params from the
 * saved base size, adds the view and then seeks to the main player's position. hide() cancels the
 * hide timer, releases the player and removes the view. One touch listener on the interceptor
 * layer decides for each gesture whether it resizes, drags, presses a control by hit-testing, or
 * toggles the controls. Aspect ratio and base size live in SharedPreferences, loaded on
 * construction and written when the ratio changes.
 */
package cn.zentetra.vod.ui.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import cn.zentetra.av.play.AvVideoController
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.play.NewPlayActivity

/**
 * 系统悬浮窗视频播放器
 * 功能：在应用外显示悬浮窗，支持播放视频，点击进入播放页面
 */
class FloatingVideoWindow(private val context: Context) {
    
    /**
     * Log tag for every message this class writes.
     */
    private val TAG = "FloatingVideoWindow"
    
    // 窗口管理器
    private var windowManager: WindowManager? = null
    /**
     * A single params object is shared by add, drag and resize; its x, y, width and height are
     * changed in place and pushed back with updateViewLayout, and show() creates it before any
     * touch can arrive.
     */
    private var windowParams: WindowManager.LayoutParams? = null
    /**
     * Root of the inflated overlay layout; it is non-null only between createFloatingView and
     * hide(), and every findViewById lookup here goes through it.
     */
    private var floatingView: View? = null
    
    // 视频播放相关
    private var videoView: AvVideoView? = null
    /**
     * A new controller is built on each show() for this window's player and is torn down with
     * onDestroy in stopPlayback.
     */
    private var floatingController: AvVideoController? = null
    
    // 状态管理
    var isShowing: Boolean = false
        /**
         * Becomes true only at the end of show() and false at the end of a hide() that throws
         * nothing; showing or hiding controls, updateContent and the resize in setAspectRatio all
         * check it.
         */
        private set
    var isPlaying: Boolean = false
        /**
         * Holds the playback state as last set by this class; togglePlayPause decides from the
         * player's own isPlaying instead.
         */
        private set
    var currentVodBean: VodBean? = null
        /**
         * Both values are kept after hide(); onFloatingWindowClick refuses to open the play page
         * when either is null.
         */
        private set
    var currentPlayUrl: String? = null
        private set
    
    // 拖拽相关变量
    private var isResizing = false // 是否正在调整大小
    /**
     * Raw screen coordinates and window size captured on a resize ACTION_DOWN; each MOVE computes
     * the new size from these, not from the previous MOVE.
     */
    private var resizeStartX = 0f
    private var resizeStartY = 0f
    private var resizeStartWidth = 0
    private var resizeStartHeight = 0
    /**
     * Time and view-local position of the press, used to tell a tap (under 300 ms and within 10
     * px) from a drag.
     */
    private var touchDownTime = 0L // 按下时间
    private var touchDownX = 0f // 按下时的X位置
    private var touchDownY = 0f // 按下时的Y位置
    /**
     * Window position and raw touch point at ACTION_DOWN; a drag puts the window at the initial
     * position plus the raw finger displacement.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    
    // 宽高比相关变量
    var aspectRatio: Float = 16f / 9f // 默认16:9宽高比
        /**
         * Width divided by height; window sizes are derived from it by
         * calculateSizeFromAspectRatio.
         */
        private set
    /**
     * Size used for new window params; init overwrites it with saved preferences and every resize
     * step updates it.
     */
    private var baseWidth = 640 // 默认基础宽度
    private var baseHeight = 360 // 默认基础高度
    /**
     * Bounds apply only to width during corner resizing; height follows from the ratio, so at 16:9
     * the window ranges from 320x180 to 1000x562.
     */
    private var minWidth = 320 // 最小宽度
    private var maxWidth = 1000 // 最大宽度
    
    // 按钮隐藏相关变量
    private var buttonsVisible = true
    /**
     * Runs on the main looper, so the hide runnable executes on the UI thread that owns the
     * overlay views.
     */
    private var hideButtonsHandler: Handler? = null
    private var hideButtonsRunnable: Runnable? = null
    private val BUTTON_HIDE_DELAY = 3000L // 3秒后隐藏按钮
    /**
     * Compared separately against the view-local displacement on each axis.
     */
    private val CLICK_THRESHOLD = 10 // 点击阈值（像素）
    private val CLICK_TIME_THRESHOLD = 300L // 点击时间阈值（毫秒）
    
    /**
     * 初始化
     */
    init {
        // The window manager and the saved ratio and size are ready before any show(), so a size
        // saved earlier determines the first window.
        initWindowManager()
        loadAspectRatioSettings()
        initButtonAutoHide()
    }
    
    /**
     * 检查悬浮窗权限
     */
    private fun checkFloatingWindowPermission(): Boolean {
        // A TYPE_APPLICATION_OVERLAY window needs this permission; show() returns without creating
        // anything when it is missing.
        return Settings.canDrawOverlays(context)
    }
    
    /**
     * 请求悬浮窗权限
     */
    private fun requestFloatingWindowPermission() {
        try {
            // Opens the system overlay-permission screen for this package. NEW_TASK lets it start
            // from a non-Activity context. show() does not wait for the result, so show() must be
            // called again after the permission is granted.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Toast.makeText(context, "请允许悬浮窗权限以使用悬浮窗功能", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "请求悬浮窗权限失败", e)
            Toast.makeText(context, "无法打开权限设置页面", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 初始化窗口管理器
     */
    private fun initWindowManager() {
        // Fetched once and reused to add, update and remove the overlay view.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    
    /**
     * 创建悬浮窗视图
     */
    private fun createFloatingView() {
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because the window manager supplies the layout params when the
        // view is added.
        floatingView = inflater.inflate(R.layout.floating_video_window, null)
        
        // 初始化视频播放器
        videoView = floatingView?.findViewById(R.id.floating_video_view)
        // Attaches a fresh controller and, when a URL is stored, starts it at once. show() stores
        // the URL before calling this, so playback begins before the window is added and before
        // the position sync. The constructor context is cast to Activity here, so this class must
        // be built with an Activity or the cast throws.
        videoView?.let { videoViewInstance ->
            // 创建悬浮窗专用控制器 - 使用Activity作为context
            floatingController = AvVideoController(videoViewInstance, context as Activity)
            videoViewInstance.setVideoController(floatingController!!)
            
            // 设置播放器
            currentPlayUrl?.let { url ->
                videoViewInstance.setUrl(url)
                videoViewInstance.start()
                isPlaying = true
                // 更新播放/暂停按钮图标
                updatePlayPauseButton(true)
            }
        }
        
        
        // 设置关闭按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.btn_close)?.setOnClickListener {
            // Close and fullscreen call hide() and onFloatingWindowClick(). The resize, rewind,
            // play/pause and forward listeners only reveal the controls and restart the timer;
            // seeking and toggling run from handleButtonClick through the touch interceptor.
            Log.d(TAG, "关闭按钮被点击")
            hide()
        }
        
        // 设置全屏按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.btn_fullscreen)?.setOnClickListener {
            Log.d(TAG, "全屏按钮被点击")
            onFloatingWindowClick()
        }
        
        // 设置调整大小按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.resize_handle)?.setOnClickListener {
            Log.d(TAG, "调整大小按钮被点击")
            showControlButtons()
            resetButtonHideTimer()
        }
        
        // 设置快退按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.btn_rewind_15)?.setOnClickListener {
            Log.d(TAG, "快退15秒按钮被点击")
            showControlButtons()
            resetButtonHideTimer()
        }
        
        // 设置播放/暂停按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.btn_play_pause)?.setOnClickListener {
            Log.d(TAG, "暂停/播放按钮被点击")
            showControlButtons()
            resetButtonHideTimer()
        }
        
        // 设置快进按钮点击事件
        floatingView?.findViewById<ImageView>(R.id.btn_forward_15)?.setOnClickListener {
            Log.d(TAG, "快进15秒按钮被点击")
            showControlButtons()
            resetButtonHideTimer()
        }
        
        // 设置悬浮窗整体触摸拦截
        setupTouchInterceptor()
    }
    
    /**
     * 处理按钮点击事件
     */
    private fun handleButtonClick(x: Float, y: Float) {
        // 检查是否点击了关闭按钮
        floatingView?.findViewById<ImageView>(R.id.btn_close)?.let { closeBtn ->
            if (closeBtn.visibility == View.VISIBLE) {
                // Tests controls in a fixed order (close, fullscreen, rewind, play/pause, forward,
                // resize handle), runs the first visible one that contains the point, then
                // returns; hidden controls never match. The point is in interceptor coordinates
                // and is compared with offsets inside the floating view.
                val isInside = isPointInView(closeBtn, x, y)
                if (isInside) {
                    Log.d(TAG, "关闭按钮被点击")
                    hide()
                    return
                }
            }
        }
        
        // 检查是否点击了全屏按钮
        floatingView?.findViewById<ImageView>(R.id.btn_fullscreen)?.let { fullscreenBtn ->
            if (fullscreenBtn.visibility == View.VISIBLE) {
                val isInside = isPointInView(fullscreenBtn, x, y)
                if (isInside) {
                    Log.d(TAG, "全屏按钮被点击")
                    onFloatingWindowClick()
                    return
                }
            }
        }
        
        // 检查是否点击了快退按钮
        floatingView?.findViewById<ImageView>(R.id.btn_rewind_15)?.let { rewindBtn ->
            if (rewindBtn.visibility == View.VISIBLE) {
                val isInside = isPointInView(rewindBtn, x, y)
                if (isInside) {
                    Log.d(TAG, "快退15秒按钮被点击")
                    rewind15Seconds()
                    // Restarting the timer keeps the controls up for another 3 seconds after each
                    // seek or toggle.
                    resetButtonHideTimer()
                    return
                }
            }
        }
        
        // 检查是否点击了播放/暂停按钮
        floatingView?.findViewById<ImageView>(R.id.btn_play_pause)?.let { playPauseBtn ->
            if (playPauseBtn.visibility == View.VISIBLE) {
                val isInside = isPointInView(playPauseBtn, x, y)
                if (isInside) {
                    Log.d(TAG, "暂停/播放按钮被点击")
                    togglePlayPause()
                    resetButtonHideTimer()
                    return
                }
            }
        }
        
        // 检查是否点击了快进按钮
        floatingView?.findViewById<ImageView>(R.id.btn_forward_15)?.let { forwardBtn ->
            if (forwardBtn.visibility == View.VISIBLE) {
                val isInside = isPointInView(forwardBtn, x, y)
                if (isInside) {
                    Log.d(TAG, "快进15秒按钮被点击")
                    forward15Seconds()
                    resetButtonHideTimer()
                    return
                }
            }
        }
        
        // 检查是否点击了调整大小按钮
        floatingView?.findViewById<ImageView>(R.id.resize_handle)?.let { resizeHandle ->
            if (resizeHandle.visibility == View.VISIBLE) {
                val isInside = isPointInView(resizeHandle, x, y)
                if (isInside) {
                    // A press on the handle has no action here; resizing starts from the 60 px
                    // corner test in ACTION_DOWN.
                    Log.d(TAG, "调整大小按钮被点击")
                    return
                }
            }
        }
    }
    
    /**
     * 处理悬浮窗点击事件（进入播放页面并恢复到原页面）
     */
    private fun onFloatingWindowClick() {
        // Opens the full play page with the stored video and URL, then closes the overlay; if
        // either value is null it logs and returns, leaving the overlay open.
        try {
            Log.d(TAG, "悬浮窗点击事件开始处理")
            
            // 确保有有效的播放信息
            if (currentVodBean == null) {
                Log.e(TAG, "currentVodBean 为空，无法启动播放页面")
                return
            }
            
            if (currentPlayUrl == null) {
                Log.e(TAG, "currentPlayUrl 为空，无法启动播放页面")
                return
            }
            
            // 启动播放页面
            Log.d(TAG, "准备启动播放页面: ${currentVodBean?.vodName}, URL: ${currentPlayUrl}")
            // KEY_VOD and playUrl carry the content, and both flags mark the launch as coming from
            // the overlay. NEW_TASK allows the start while the app is in the background, and
            // CLEAR_TOP removes activities above an existing NewPlayActivity in that task.
            val intent = Intent(context, NewPlayActivity::class.java).apply {
                // 传递视频信息
                putExtra("KEY_VOD", currentVodBean)
                putExtra("playUrl", currentPlayUrl)
                
                // 标记是从悬浮窗返回
                putExtra("returnFromFloating", true)
                putExtra("fromFloatingWindow", true)
                
                // 设置标志，确保在应用外启动Activity
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            Log.d(TAG, "启动播放页面Intent已创建")
            
            // The overlay is hidden only after startActivity returns; if anything throws, the
            // catch hides it anyway.
            context.startActivity(intent)
            Log.d(TAG, "播放页面已启动")
            
            // 隐藏悬浮窗
            hide()
            
            // 重置状态
            NewPlayActivity.LocalReturnActivity.setInstance(null)
            Log.d(TAG, "悬浮窗点击处理完成")
            
        } catch (e: Exception) {
            Log.e(TAG, "悬浮窗点击处理失败", e)
            // 即使失败也要隐藏悬浮窗
            hide()
        }
    }
    
    
    /**
     * 同步播放状态
     */
    private fun syncPlaybackState(controller: AvVideoController) {
        // Reads the main controller's private videoViewImpt field by reflection, calls its
        // getCurrentPosition, and seeks this window's player there. Any failure (field or method
        // absent, result not a Long) is caught and logged, and the overlay keeps playing from
        // where it started. A position of 0 or less skips the seek.
        try {
            // 通过反射获取原控制器中的 videoViewImpt 字段
            val field = controller.javaClass.getDeclaredField("videoViewImpt")
            field.isAccessible = true
            val videoViewImpt = field.get(controller)
            
            if (videoViewImpt != null) {
                // 获取播放位置
                val getCurrentPosition = videoViewImpt.javaClass.getMethod("getCurrentPosition")
                val position = getCurrentPosition.invoke(videoViewImpt) as Long
                
                Log.d(TAG, "同步播放位置: 位置=$position")
                
                // 设置播放位置
                videoView?.let { view ->
                    if (position > 0) {
                        view.seekTo(position)
                        Log.d(TAG, "播放位置已同步到: ${position}ms")
                    }
                }
            } else {
                Log.w(TAG, "videoViewImpt为空，无法同步播放位置")
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步播放位置失败", e)
        }
    }
    
    /**
     * 设置窗口参数
     */
    private fun setupWindowParams() {
        // Uses baseWidth x baseHeight as stored rather than recomputing from aspectRatio, so a
        // size saved from a resize comes back exactly. FLAG_NOT_FOCUSABLE leaves key input to the
        // window below while this window still gets touches.
        windowParams = WindowManager.LayoutParams().apply {
            // 使用基础尺寸
            width = baseWidth
            height = baseHeight
            
            // 设置窗口类型
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            
            // 设置窗口标志
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            
            // 设置像素格式
            format = PixelFormat.TRANSLUCENT
            
            // 设置重力和位置
            gravity = Gravity.TOP or Gravity.START
            // With TOP|START gravity, x and y are pixel offsets from the screen's top-left, so the
            // window opens 100 px in from both edges; dragging adds the finger displacement to
            // these values.
            x = 100 // 初始X位置
            y = 100 // 初始Y位置
        }
    }
    
    /**
     * 添加悬浮窗到窗口管理器
     */
    private fun addToWindow() {
        // addView failures are only logged; show() still marks the window as showing afterwards.
        try {
            floatingView?.let { view ->
                windowManager?.addView(view, windowParams)
            }
        } catch (e: Exception) {
            Log.e(TAG, "添加悬浮窗到窗口管理器失败", e)
        }
    }
    
    /**
     * 设置触摸拦截器
     */
    private fun setupTouchInterceptor() {
        // 给视频播放器设置触摸事件
        videoView?.setOnTouchListener { _, event ->
            // 让事件继续传递到videoView，不拦截
            Log.d(TAG, "视频播放器触摸事件被拦截: ${event.action}")
            // Returning false lets the player handle its own touches; the interceptor below has a
            // separate listener.
            false 
        }
        
        // 给触摸拦截层设置触摸事件（用于拖拽移动）
        floatingView?.findViewById<View>(R.id.touch_interceptor)?.let { touchInterceptor ->
            touchInterceptor.setOnTouchListener { view, event ->
                Log.d(TAG, "透明覆盖层触摸事件: ${event.action}, 位置: (${event.x}, ${event.y})")
                
                // Every branch ends by returning true, so the interceptor consumes every event and
                // views beneath it in the layout receive none.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // 记录按下时间和位置
                        touchDownTime = System.currentTimeMillis()
                        touchDownX = event.x
                        touchDownY = event.y
                        isTouchMoved = false
                        
                        // 检查是否在调整大小区域（右下角）
                        val viewWidth = view.width
                        val viewHeight = view.height
                        val touchX = event.x
                        val touchY = event.y
                        
                        Log.d(TAG, "透明覆盖层触摸位置: ($touchX, $touchY), 视图尺寸: ${viewWidth}x${viewHeight}")
                        
                        // The resize zone is the bottom-right 60 px square. On a 640x360 view, a
                        // touch at (600, 320) qualifies since 600 > 580 and 320 > 300.
                        val isResizeArea = touchX > viewWidth - 60 && touchY > viewHeight - 60
                        Log.d(TAG, "是否在调整区域: $isResizeArea")
                        
                        if (isResizeArea) {
                            // 开始调整大小
                            isResizing = true
                            resizeStartX = event.rawX
                            resizeStartY = event.rawY
                            resizeStartWidth = windowParams?.width ?: baseWidth
                            resizeStartHeight = windowParams?.height ?: baseHeight
                            Log.d(TAG, "开始调整大小")
                        } else {
                            // 准备拖拽
                            // Recorded before the button check too, so a press on a button that
                            // slides on drags from this press, not from the previous gesture.
                            isResizing = false
                            initialX = windowParams?.x ?: 0
                            initialY = windowParams?.y ?: 0
                            initialTouchX = event.rawX
                            initialTouchY = event.rawY

                            // 检查是否点击了按钮
                            if (buttonsVisible && isClickOnButton(touchX, touchY)) {
                                Log.d(TAG, "点击在按钮区域，直接处理按钮点击")
                                resetButtonHideTimer()
                                handleButtonClick(touchX, touchY)
                                return@setOnTouchListener true
                            }
                            Log.d(TAG, "准备拖拽或点击")
                        }
                    }
                    
                    MotionEvent.ACTION_MOVE -> {
                        // 计算移动距离
                        val deltaX = Math.abs(event.x - touchDownX)
                        val deltaY = Math.abs(event.y - touchDownY)
                        
                        // 如果移动距离超过阈值，标记为移动
                        if (deltaX > CLICK_THRESHOLD || deltaY > CLICK_THRESHOLD) {
                            isTouchMoved = true
                        }
                        
                        if (isResizing) {
                            // 调整大小
                            val deltaX = event.rawX - resizeStartX
                            val deltaY = event.rawY - resizeStartY
                            
                            // 基于宽度计算新尺寸，保持宽高比
                            val newWidth = (resizeStartWidth + deltaX).toInt()
                            
                            // 限制最小和最大尺寸
                            val (constrainedWidth, constrainedHeight) = 
                                calculateSizeFromAspectRatio(newWidth.coerceIn(minWidth, maxWidth))
                            
                            Log.d(TAG, "调整大小: ${constrainedWidth}x${constrainedHeight}")
                            
                            windowParams?.let { params ->
                                params.width = constrainedWidth
                                params.height = constrainedHeight
                                windowManager?.updateViewLayout(floatingView, params)
                            }
                            
                            // 更新基础宽高，用于保持宽高比
                            baseWidth = constrainedWidth
                            baseHeight = constrainedHeight
                        } else if (isTouchMoved) {
                            // 拖拽移动
                            val deltaX = (event.rawX - initialTouchX).toInt()
                            val deltaY = (event.rawY - initialTouchY).toInt()
                            
                            val newX = initialX + deltaX
                            val newY = initialY + deltaY
                            
                            Log.d(TAG, "拖拽移动: ($newX, $newY)")
                            
                            windowParams?.let { params ->
                                params.x = newX
                                params.y = newY
                                windowManager?.updateViewLayout(floatingView, params)
                            }
                        }
                    }
                    
                    MotionEvent.ACTION_UP -> {
                        // 计算点击时间
                        val clickTime = System.currentTimeMillis() - touchDownTime
                        
                        if (isResizing) {
                            isResizing = false
                            Log.d(TAG, "结束调整大小")
                        } else if (!isTouchMoved && clickTime < CLICK_TIME_THRESHOLD) {
                            // 单击事件：切换按钮显示状态
                            val touchX = event.x
                            val touchY = event.y
                            
                            // 如果点击在按钮区域，不切换按钮显示状态
                            if (buttonsVisible && isClickOnButton(touchX, touchY)) {
                                Log.d(TAG, "点击在按钮区域，不切换按钮显示状态")
                            } else {
                                Log.d(TAG, "检测到点击事件")
                                if (buttonsVisible) {
                                    hideControlButtons()
                                } else {
                                    showControlButtons()
                                    resetButtonHideTimer()
                                }
                            }
                        } else {
                            Log.d(TAG, "拖拽移动结束")
                        }
                    }
                    
                    else -> {
                        Log.d(TAG, "其他触摸事件: ${event.action}")
                    }
                }
                true
            }
        }
    }
    
    // 添加变量来记录是否移动，以区分点击和拖拽
    private var isTouchMoved = false
    
    /**
     * 初始化按钮自动隐藏功能
     */
    private fun initButtonAutoHide() {
        // One reusable runnable, so removeCallbacks in resetButtonHideTimer and hide() can cancel
        // exactly the pending instance.
        hideButtonsHandler = Handler(Looper.getMainLooper())
        hideButtonsRunnable = Runnable {
            hideControlButtons()
        }
    }
    
    /**
     * 隐藏所有控制按钮
     */
    private fun hideControlButtons() {
        // Returns early unless the window is showing, so calls before show() or after hide()
        // change neither the views nor buttonsVisible.
        if (!isShowing) return
        if (floatingView == null) return
        
        val closeBtn = floatingView?.findViewById<ImageView>(R.id.btn_close)
        val fullscreenBtn = floatingView?.findViewById<ImageView>(R.id.btn_fullscreen)
        val controlLayout = floatingView?.findViewById<LinearLayout>(R.id.control_layout) // 控制按钮布局
        val resizeHandle = floatingView?.findViewById<ImageView>(R.id.resize_handle)
        
        closeBtn?.visibility = View.GONE
        fullscreenBtn?.visibility = View.GONE
        controlLayout?.visibility = View.GONE // 隐藏控制按钮布局
        resizeHandle?.visibility = View.GONE
        
        // The touch handler checks this flag before hit-testing, so it has to match the views'
        // visibility set just above.
        buttonsVisible = false
        Log.d(TAG, "控制按钮已隐藏")
    }
    
    /**
     * 显示所有控制按钮
     */
    private fun showControlButtons() {
        if (!isShowing) return
        if (floatingView == null) return
        
        val closeBtn = floatingView?.findViewById<ImageView>(R.id.btn_close)
        val fullscreenBtn = floatingView?.findViewById<ImageView>(R.id.btn_fullscreen)
        val controlLayout = floatingView?.findViewById<LinearLayout>(R.id.control_layout) // 控制按钮布局
        val resizeHandle = floatingView?.findViewById<ImageView>(R.id.resize_handle)
        
        closeBtn?.visibility = View.VISIBLE
        fullscreenBtn?.visibility = View.VISIBLE
        controlLayout?.visibility = View.VISIBLE // 显示控制按钮布局
        resizeHandle?.visibility = View.VISIBLE
        
        buttonsVisible = true
        Log.d(TAG, "控制按钮已显示")
    }
    
    /**
     * 重置按钮隐藏定时器
     */
    private fun resetButtonHideTimer() {
        // 取消之前的定时
        hideButtonsRunnable?.let { hideButtonsHandler?.removeCallbacks(it) }
        
        // 如果按钮可见，启动新的定时
        if (buttonsVisible) {
            // Removing first keeps at most one pending hide, so each call pushes the deadline to 3
            // s after the latest call.
            hideButtonsRunnable?.let {
                hideButtonsHandler?.postDelayed(it, BUTTON_HIDE_DELAY)
            }
            Log.d(TAG, "按钮隐藏定时器已重置，将在${BUTTON_HIDE_DELAY}ms后隐藏按钮")
        } else {
            Log.d(TAG, "按钮不可见，跳过定时器重置")
        }
    }
    
    /**
     * 根据宽度按宽高比计算尺寸
     */
    private fun calculateSizeFromAspectRatio(width: Int): Pair<Int, Int> {
        // Truncates toward zero: width 640 at 16:9 gives 360, and 1000 gives 562 (562.5
        // truncated).
        val height = (width / aspectRatio).toInt()
        return Pair(width, height)
    }
    
    /**
     * 根据高度按宽高比计算尺寸
     */
    private fun calculateSizeFromAspectRatioByHeight(height: Int): Pair<Int, Int> {
        // Inverse of the width-based form: height 360 at 4:3 gives width 480.
        val width = (height * aspectRatio).toInt()
        return Pair(width, height)
    }
    
    /**
     * 更新窗口大小（保持宽高比）
     */
    private fun updateWindowSize() {
        // 计算保持宽高比的尺寸
        val (newWidth, newHeight) = calculateSizeFromAspectRatio(baseWidth)
        
        // Width stays baseWidth and only the height is recomputed, without updating baseHeight; at
        // baseWidth 640, switching to 4:3 gives 640x480. Both callers run this only while
        // isShowing is true.
        windowParams?.let { params ->
            // 更新窗口参数
            params.width = newWidth
            params.height = newHeight
            
            // 更新视图布局
            windowManager?.updateViewLayout(floatingView, params)
        }
    }
    
    /**
     * 检查点是否在视图范围内（坐标相对于悬浮窗）
     */
    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        // Both locations come from getLocationInWindow inside the overlay's own window, so their
        // difference is the child's offset within the floating view. The test treats x and y as
        // relative to the floating view's top-left corner and includes the edges.
        val location = IntArray(2)
        view.getLocationInWindow(location)
        
        // 获取悬浮窗的位置
        val floatingLocation = IntArray(2)
        floatingView?.getLocationInWindow(floatingLocation)
        
        // 计算相对于悬浮窗的位置
        val relativeX = location[0] - floatingLocation[0]
        val relativeY = location[1] - floatingLocation[1]
        
        val viewLeft = relativeX
        val viewTop = relativeY
        val viewRight = viewLeft + view.width
        val viewBottom = viewTop + view.height
        
        Log.d(TAG, "检查点击: ($x, $y) 是否在视图内: ($viewLeft, $viewTop, $viewRight, $viewBottom)")
        
        // 检查点击是否在视图范围内
        return x >= viewLeft && x <= viewRight && y >= viewTop && y <= viewBottom
    }
    
    /**
     * 检查点击是否在按钮区域
     */
    private fun isClickOnButton(x: Float, y: Float): Boolean {
        // 检查关闭按钮
        floatingView?.findViewById<ImageView>(R.id.btn_close)?.let { closeBtn ->
            if (closeBtn.visibility == View.VISIBLE) {
                // Unlike handleButtonClick, this tests the whole control_layout container, so a
                // touch in the gaps between rewind, play/pause and forward counts as on a button;
                // it does not toggle the controls, and handleButtonClick then matches no single
                // control.
                val isInside = isPointInView(closeBtn, x, y)
                if (isInside) return true
            }
        }
        
        // 检查全屏按钮
        floatingView?.findViewById<ImageView>(R.id.btn_fullscreen)?.let { fullscreenBtn ->
            if (fullscreenBtn.visibility == View.VISIBLE) {
                val isInside = isPointInView(fullscreenBtn, x, y)
                if (isInside) return true
            }
        }
        
        // 检查控制按钮容器
        floatingView?.findViewById<LinearLayout>(R.id.control_layout)?.let { controlLayout ->
            if (controlLayout.visibility == View.VISIBLE) {
                val isInside = isPointInView(controlLayout, x, y)
                if (isInside) return true
            }
        }
        
        // 检查调整大小按钮
        floatingView?.findViewById<ImageView>(R.id.resize_handle)?.let { resizeHandle ->
            if (resizeHandle.visibility == View.VISIBLE) {
                val isInside = isPointInView(resizeHandle, x, y)
                if (isInside) return true
            }
        }
        
        return false
    }
    
    /**
     * 显示悬浮窗
     * @param vodBean 视频信息
     * @param playUrl 播放地址
     * @param mainController 主播放器的控制器（用于同步播放状态）
     */
    fun show(vodBean: VodBean, playUrl: String, mainController: AvVideoController) {
        // 检查是否已经显示
        if (isShowing) {
            // A window already showing is torn down first, so each show() gets a fresh view,
            // controller and player.
            Log.w(TAG, "悬浮窗已显示，先关闭")
            hide()
        }
        
        // 检查悬浮窗权限
        if (!checkFloatingWindowPermission()) {
            requestFloatingWindowPermission()
            return
        }
        
        // 保存参数
        currentVodBean = vodBean
        // Must be stored before createFloatingView, which starts playback from currentPlayUrl.
        currentPlayUrl = playUrl
        
        // 创建悬浮窗视图
        createFloatingView()
        
        // 设置窗口参数
        setupWindowParams()
        
        // 添加到窗口管理器
        addToWindow()
        
        // 同步主播放器的播放状态
        syncPlaybackState(mainController)
        
        // 标记为显示状态
        isShowing = true
        
        // 启动按钮隐藏定时器
        resetButtonHideTimer()
        
        Log.d(TAG, "悬浮窗已显示: ${vodBean.vodName}")
    }
    
    /**
     * 隐藏悬浮窗
     */
    fun hide() {
        // Order: cancel the pending hide so it cannot run against a detached view, release the
        // player before removing its view, then drop references. If any step throws, the catch
        // logs it and isShowing stays true.
        Log.d(TAG, "hide() 被调用，当前显示状态: $isShowing")
        if (!isShowing) {
            Log.d(TAG, "悬浮窗未显示，无需隐藏")
            return
        }
        
        try {
            Log.d(TAG, "开始隐藏悬浮窗")
            
            // 取消按钮隐藏定时器
            hideButtonsRunnable?.let { hideButtonsHandler?.removeCallbacks(it) }
            
            // 停止播放
            stopPlayback()
            
            // 从窗口管理器中移除
            floatingView?.let { view ->
                windowManager?.removeView(view)
                Log.d(TAG, "从窗口管理器中移除悬浮窗")
            }
            
            // 清空引用
            floatingView = null
            videoView = null
            floatingController = null
            
            // 标记为隐藏状态
            isShowing = false
            
            Log.d(TAG, "悬浮窗已隐藏")
        } catch (e: Exception) {
            Log.e(TAG, "隐藏悬浮窗失败", e)
        }
    }
    
    /**
     * 停止播放
     */
    private fun stopPlayback() {
        // Pauses only when playing, then releases the player and destroys the controller. An
        // exception skips the remaining steps of the try and is logged.
        try {
            videoView?.let { view ->
                if (view.isPlaying) {
                    view.pause()
                }
                view.release()
            }
            floatingController?.onDestroy()
            floatingController = null
            isPlaying = false
            Log.d(TAG, "悬浮窗播放已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止悬浮窗播放失败", e)
        }
    }
    
    /**
     * 更新内容
     */
    fun updateContent(vodBean: VodBean, playUrl: String) {
        // Acts only on a visible window. It replaces the stored video and restarts the existing
        // player with the new URL, leaving the window size and the play/pause icon as they are.
        if (!isShowing) return
        
        currentVodBean = vodBean
        currentPlayUrl = playUrl
        
        videoView?.let { view ->
            view.setUrl(playUrl)
            view.start()
            isPlaying = true
        }
        
        Log.d(TAG, "悬浮窗内容已更新: ${vodBean.vodName}")
    }
    
    /**
     * 加载宽高比设置
     */
    private fun loadAspectRatioSettings() {
        try {
            // Missing keys fall back to 16:9 and 640x360. On a preferences error the field
            // initializers, which hold the same defaults, stay in place.
            val sharedPrefs = context.getSharedPreferences("floating_window_settings", Context.MODE_PRIVATE)
            aspectRatio = sharedPrefs.getFloat("aspect_ratio", 16f / 9f)
            baseWidth = sharedPrefs.getInt("base_width", 640)
            baseHeight = sharedPrefs.getInt("base_height", 360)
            
            Log.d(TAG, "宽高比设置已加载: ${aspectRatio}, 尺寸: ${baseWidth}x${baseHeight}")
        } catch (e: Exception) {
            Log.e(TAG, "加载宽高比设置失败", e)
        }
    }
    
    /**
     * 保存宽高比设置
     */
    private fun saveAspectRatioSettings() {
        try {
            val sharedPrefs = context.getSharedPreferences("floating_window_settings", Context.MODE_PRIVATE)
            // apply() writes asynchronously, and the current base size is stored together with the
            // ratio.
            sharedPrefs.edit()
                .putFloat("aspect_ratio", aspectRatio)
                .putInt("base_width", baseWidth)
                .putInt("base_height", baseHeight)
                .apply()
            
            Log.d(TAG, "宽高比设置已保存: ${aspectRatio}")
        } catch (e: Exception) {
            Log.e(TAG, "保存宽高比设置失败", e)
        }
    }
    
    /**
     * 暂停/播放切换功能
     */
    private fun togglePlayPause() {
        // Decides from the player's own isPlaying, so a pause that happened outside this method is
        // still seen; the field and the icon follow the player.
        try {
            videoView?.let { view ->
                if (view.isPlaying) {
                    // 当前正在播放，切换为暂停
                    view.pause()
                    isPlaying = false
                    updatePlayPauseButton(false)
                    Log.d(TAG, "视频已暂停")
                } else {
                    // 当前已暂停，切换为播放
                    view.start()
                    isPlaying = true
                    updatePlayPauseButton(true)
                    Log.d(TAG, "视频已开始播放")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "切换播放/暂停状态失败", e)
        }
    }
    
    /**
     * 快进15秒功能
     */
    private fun forward15Seconds() {
        try {
            videoView?.let { view ->
                val currentPosition = view.currentPosition
                // 快进后不超过总时长
                val newPosition = (currentPosition + 15 * 1000L).coerceAtMost(view.duration) // 15秒转换为毫秒
                view.seekTo(newPosition)
                Log.d(TAG, "快进15秒: ${currentPosition}ms -> ${newPosition}ms")
            }
        } catch (e: Exception) {
            Log.e(TAG, "快进15秒失败", e)
        }
    }
    
    /**
     * 快退15秒功能
     */
    private fun rewind15Seconds() {
        try {
            videoView?.let { view ->
                val currentPosition = view.currentPosition
                // 快退后不小于0
                val newPosition = (currentPosition - 15 * 1000L).coerceAtLeast(0L) // 15秒转换为毫秒
                view.seekTo(newPosition)
                Log.d(TAG, "快退15秒: ${currentPosition}ms -> ${newPosition}ms")
            }
        } catch (e: Exception) {
            Log.e(TAG, "快退15秒失败", e)
        }
    }
    
    /**
     * 更新播放/暂停按钮图标
     */
    private fun updatePlayPauseButton(isPlaying: Boolean) {
        // The icon shows the action a press would take: pause while playing, play while paused.
        val playPauseBtn = floatingView?.findViewById<ImageView>(R.id.btn_play_pause)
        playPauseBtn?.let { btn ->
            val iconResId = if (isPlaying) {
                R.drawable.ic_pause_control  // 播放状态显示暂停图标
            } else {
                R.drawable.ic_play_control   // 暂停状态显示播放图标
            }
            btn.setImageResource(iconResId)
        }
    }
    
    /**
     * 设置自定义宽高比
     * @param ratio 宽高比，例如16:9 = 16/9f, 4:3 = 4/3f, 21:9 = 21/9f
     */
    fun setAspectRatio(ratio: Float) {
        // Persists the ratio together with the current base size and, when visible, resizes the
        // window to baseWidth x (baseWidth / ratio).
        aspectRatio = ratio
        saveAspectRatioSettings()
        
        // 如果窗口已显示，更新窗口大小
        if (isShowing) {
            updateWindowSize()
        }
    }
    
    /**
     * 设置常用宽高比
     */
    fun setCommonAspectRatio(type: AspectRatioType) {
        // The when covers every enum value, so no else branch is needed; RATIO_21_9 gives 2.333…,
        // which at width 640 yields height 274.
        val ratio = when (type) {
            AspectRatioType.RATIO_16_9 -> 16f / 9f
            AspectRatioType.RATIO_4_3 -> 4f / 3f
            AspectRatioType.RATIO_21_9 -> 21f / 9f
            AspectRatioType.RATIO_1_1 -> 1f / 1f
            AspectRatioType.RATIO_3_2 -> 3f / 2f
        }
        setAspectRatio(ratio)
    }
    
    /**
     * 重置到默认宽高比
     */
    fun resetToDefaultAspectRatio() {
        // setAspectRatio saves before the base size is reset, so the stored base_width and
        // base_height keep their earlier values until the next save. When showing, the window is
        // resized twice and ends at 640x360.
        setAspectRatio(16f / 9f)
        baseWidth = 640
        baseHeight = 360
        
        if (isShowing) {
            updateWindowSize()
        }
    }
    
    /**
     * 常用宽高比类型
     */
    enum class AspectRatioType {
        RATIO_16_9, // 16:9 - 宽屏视频
        RATIO_4_3,  // 4:3 - 传统电视
        RATIO_21_9, // 21:9 - 超宽屏
        RATIO_1_1,  // 1:1 - 正方形
        RATIO_3_2   // 3:2 - 经典摄影
    }
}
