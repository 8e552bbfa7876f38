/*
 * A gesture overlay for the player that hides the inherited GestureView's own views through
 * reflection and shows three panels it inflates itself: seek time, brightness and volume. Slide
 * callbacks from the parent class drive these panels. onStartSlide sets a flag that makes
 * onTouchEvent consume every event, position, volume and brightness changes fill the matching
 * panel and fade it in, and onStopSlide fades all panels out and clears the flag. Start, stop and
 * position events also go on, either to an attached OnSlideGestureListener or, when none is set,
 * to the nearest AvVideoController ancestor. The inherited views are hidden again after attach, on
 * focus gain, on each layout pass and after each stopped slide.
 */
package cn.zentetra.av.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zentetra.av.R;

import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.util.PlayerUtils;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class ModernGestureView extends GestureView implements IControlComponent {

    /**
     * Elevation given to each inflated panel so it draws above sibling views with a lower Z inside
     * this container.
     */
    private static final float Z_INDEX_TOP = 999f;

    /**
     * Panel roots. Each panel layout's root must be a FrameLayout, because init casts the inflated
     * view directly.
     */
    private FrameLayout mFastForwardContainer;
    private FrameLayout mBrightnessContainer;
    private FrameLayout mVolumeContainer;
    
    private ImageView mFastForwardIcon;
    private TextView mFastForwardTime;
    private TextView mFastForwardTotalTime;
    
    private ImageView mBrightnessIcon;
    private ProgressBar mBrightnessProgress;
    private TextView mBrightnessPercentage;
    
    private ImageView mVolumeIcon;
    private ProgressBar mVolumeProgress;
    private TextView mVolumePercentage;
    
    /**
     * Loaded once in init and shared by all three panels.
     */
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;
    
    // 滑动手势监听器
    private OnSlideGestureListener mSlideGestureListener;
    
    // 是否正在处理手势状态
    private boolean mIsHandlingGesture = false;

    // 保存视频时长以便拖动时显示总时长
    private int mDuration;

    /**
     * All panels are built during construction, so every panel field is set before any callback
     * can reach the update or hide methods.
     */
    public ModernGestureView(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * 隐藏父类GestureView中所有View类型字段
     */
    private void disableParentUI() {
        // Only fields declared directly on GestureView are scanned, so the panels held in this
        // subclass's own fields are never hidden here, and the obj != this check skips a field
        // that points back at this view. Any exception is swallowed, and views already hidden
        // before the failure stay hidden.
        try {
            Field[] fields = GestureView.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object obj = field.get(this);
                if (obj instanceof View && obj != this) {
                    View v = (View) obj;
                    v.setVisibility(View.GONE);
                    // Alpha 0 is set as well as GONE, so the view stays invisible even if the
                    // parent class later sets it VISIBLE again without restoring alpha.
                    v.setAlpha(0f);
                }
            }
            
            Method[] methods = GestureView.class.getDeclaredMethods();
            for (Method method : methods) {
                String name = method.getName();
                if (name.contains("show") || name.contains("update") || 
                    name.contains("display") || name.contains("UI")) {
                    method.setAccessible(true);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * 查找AvVideoController父容器
     */
    private AvVideoController findAvVideoController() {
        // Walks up the parent chain and returns the nearest AvVideoController ancestor, or null
        // when the view is detached or no ancestor has that type.
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof AvVideoController) {
                return (AvVideoController) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * 隐藏所有UI容器
     */
    private void hideAllContainers() {
        // A panel is faded out only if it is currently visible. The fade-out is started before
        // visibility switches to GONE.
        if (mFastForwardContainer.getVisibility() == VISIBLE) {
            mFastForwardContainer.startAnimation(mFadeOutAnim);
            mFastForwardContainer.setVisibility(GONE);
        }
        if (mBrightnessContainer.getVisibility() == VISIBLE) {
            mBrightnessContainer.startAnimation(mFadeOutAnim);
            mBrightnessContainer.setVisibility(GONE);
        }
        if (mVolumeContainer.getVisibility() == VISIBLE) {
            mVolumeContainer.startAnimation(mFadeOutAnim);
            mVolumeContainer.setVisibility(GONE);
        }
    }

    private void init() {
        // 隐藏父类UI
        disableParentUI();
        
        // 1. 快进组件
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root but attachToRoot false lets the layout's root parameters be
        // built for this container, and addView then attaches the panel. The same inflate, add and
        // raise steps repeat for each panel.
        View fastForwardView = inflater.inflate(R.layout.layout_fast_forward_ui, this, false);
        addView(fastForwardView);
        fastForwardView.setZ(Z_INDEX_TOP);
        
        mFastForwardContainer = (FrameLayout) fastForwardView;
        mFastForwardIcon = fastForwardView.findViewById(R.id.iv_fast_icon);
        mFastForwardTime = fastForwardView.findViewById(R.id.tv_fast_time);
        mFastForwardTotalTime = fastForwardView.findViewById(R.id.tv_fast_total_time);

        // 2. 亮度组件
        View brightnessView = inflater.inflate(R.layout.layout_modern_brightness_dialog, this, false);
        addView(brightnessView);
        brightnessView.setZ(Z_INDEX_TOP);
        
        mBrightnessContainer = (FrameLayout) brightnessView;
        mBrightnessIcon = brightnessView.findViewById(R.id.iv_brightness);
        mBrightnessProgress = brightnessView.findViewById(R.id.pb_brightness);
        mBrightnessPercentage = brightnessView.findViewById(R.id.tv_brightness_percentage);

        // 3. 音量组件
        View volumeView = inflater.inflate(R.layout.layout_modern_volume_dialog, this, false);
        addView(volumeView);
        volumeView.setZ(Z_INDEX_TOP);
        
        mVolumeContainer = (FrameLayout) volumeView;
        mVolumeIcon = volumeView.findViewById(R.id.iv_volume);
        mVolumeProgress = volumeView.findViewById(R.id.pb_volume);
        mVolumePercentage = volumeView.findViewById(R.id.tv_volume_percentage);

        // 4. 动画
        mFadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        mFadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        // 5. 初始化隐藏
        mFastForwardContainer.setVisibility(GONE);
        mBrightnessContainer.setVisibility(GONE);
        mVolumeContainer.setVisibility(GONE);
        
        postInvalidate();
    }

    /**
     * Swaps this class into a controller. Every GestureView component that is not a
     * ModernGestureView is removed, then a fresh ModernGestureView is added. If anything in that
     * sequence throws, the catch still adds a new instance, and components already removed stay
     * removed.
     */
    public static void replaceGestureComponent(AvVideoController controller, Context context) {
        try {
            // 遍历所有组件找到原生GestureView并移除
            List<IControlComponent> components = controller.getControlComponents();
            if (components != null) {
                for (IControlComponent component : components) {
                    if (component instanceof GestureView && !(component instanceof ModernGestureView)) {
                        controller.removeControlComponent(component);
                    }
                }
            }
            
            // 添加自定义手势视图
            ModernGestureView customGestureView = new ModernGestureView(context);
            controller.removeControlComponent(customGestureView);
            controller.addControlComponent(customGestureView);
            
        } catch (Exception e) {
            controller.addControlComponent(new ModernGestureView(context));
        }
    }

    /**
     * The percentage goes to the bar and the label unchanged, so 40 shows "40%". The fade-in and
     * bringToFront run only on the first update while the panel is hidden, not on every drag step.
     */
    private void updateBrightnessUI(int percentage) {
        mBrightnessProgress.setProgress(percentage);
        mBrightnessPercentage.setText(percentage + "%");
        mBrightnessIcon.setImageResource(R.drawable.ic_brightness);
        
        if (mBrightnessContainer.getVisibility() != VISIBLE) {
            mBrightnessContainer.setVisibility(VISIBLE);
            mBrightnessContainer.startAnimation(mFadeInAnim);
            mBrightnessContainer.bringToFront();
        }
    }

    /**
     * Direction only chooses the icon. Zero or positive means forward, so new 5000 and old 5000
     * still show the forward arrows. The total-time label is optional in the layout, hence the
     * null check.
     */
    private void updateFastForwardUI(int currentTime, int direction, int totalDuration) {
        boolean isForward = direction >= 0;
        mFastForwardIcon.setImageResource(isForward ? 
            R.drawable.ic_fast_forward_arrows : R.drawable.ic_fast_rewind_arrows);
        mFastForwardTime.setText(PlayerUtils.stringForTime(currentTime));
        
        if (mFastForwardTotalTime != null) {
            mFastForwardTotalTime.setText(PlayerUtils.stringForTime(totalDuration));
        }
        
        if (mFastForwardContainer.getVisibility() != VISIBLE) {
            mFastForwardContainer.setVisibility(VISIBLE);
            mFastForwardContainer.startAnimation(mFadeInAnim);
            mFastForwardContainer.bringToFront();
        }
    }

    /**
     * The icon switches to mute at 0 or below: 0 shows mute and 1 shows the normal icon. Showing
     * uses the same show-once logic as brightness.
     */
    private void updateVolumeUI(int percentage) {
        mVolumeProgress.setProgress(percentage);
        mVolumePercentage.setText(percentage + "%");
        
        if (percentage <= 0) {
            mVolumeIcon.setImageResource(R.drawable.ic_volume_mute);
        } else {
            mVolumeIcon.setImageResource(R.drawable.ic_volume);
        }
        
        if (mVolumeContainer.getVisibility() != VISIBLE) {
            mVolumeContainer.setVisibility(VISIBLE);
            mVolumeContainer.startAnimation(mFadeInAnim);
            mVolumeContainer.bringToFront();
        }
    }

    /**
     * The flag is set before anyone is notified, so from here on onTouchEvent consumes touches.
     * When a listener is set, it replaces the controller notification rather than adding to it.
     */
    @Override
    public void onStartSlide() {
        // 标记开始处理手势
        mIsHandlingGesture = true;
        
        if (mSlideGestureListener != null) {
            mSlideGestureListener.onStartSlide();
        } else {
            // 通过父容器通知
            AvVideoController controller = findAvVideoController();
            if (controller != null) {
                controller.onSlideGestureStarted();
            }
        }
    }

    /**
     * Panels are hidden and the flag is cleared before the listener or the controller learns that
     * the slide ended.
     */
    @Override
    public void onStopSlide() {
        // 隐藏所有UI
        hideAllContainers();
        
        // 标记手势处理结束
        mIsHandlingGesture = false;
        
        if (mSlideGestureListener != null) {
            mSlideGestureListener.onStopSlide();
        } else {
            // 通过父容器通知
            AvVideoController controller = findAvVideoController();
            if (controller != null) {
                controller.onSlideGestureStopped();
            }
        }
        
        // 再次隐藏父类UI
        post(() -> disableParentUI());
    }

    @Override
    public void onPositionChange(int newPosition, int oldPosition, int duration) {
        // Cached so that updateSeekUI, which takes no duration, can still show the total time.
        mDuration = duration; // 保存时长
        // Only the sign matters: new 12000 and old 10000 give 2000, which shows the forward icon.
        int direction = newPosition - oldPosition;
        updateFastForwardUI(newPosition, direction, duration);
        
        if (mSlideGestureListener != null) {
            mSlideGestureListener.onPositionChange(newPosition, oldPosition, duration);
        } else {
            AvVideoController controller = findAvVideoController();
            if (controller != null) {
                controller.onSlidePositionChanged(newPosition, oldPosition, duration);
            }
        }
    }

    /**
     * Volume and brightness changes update only their panels. Unlike position changes, they are
     * not passed to the listener or the controller.
     */
    @Override
    public void onVolumeChange(int percentage) {
        updateVolumeUI(percentage);
    }

    @Override
    public void onBrightnessChange(int percentage) {
        updateBrightnessUI(percentage);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted to run on a later turn of the message loop once attachment completes, in addition
        // to the direct calls on layout and on focus gain.
        post(() -> disableParentUI());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            disableParentUI();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the superclass lays out its children, on every layout pass, so any inherited
        // view made visible in between is hidden again.
        disableParentUI();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果正在处理手势，不传递事件给父类
        if (mIsHandlingGesture) {
            return true;
        }
        
        // 非手势事件交给父类处理
        return super.onTouchEvent(event);
    }

    public void showFastForward(boolean isForward, int duration) {
        // Shows a preview at a fixed fraction of the duration: 10% going forward and 90% going
        // backward. A duration of 60000 gives 6000 forward or 54000 backward, and ±1000 only picks
        // the arrow icon.
        updateFastForwardUI((int)(isForward ? duration * 0.1 : duration * 0.9), 
                          isForward ? 1000 : -1000, duration);
    }
    
    /**
     * Hides only the seek panel and leaves the brightness and volume panels as they are.
     */
    public void hideFastForward() {
        if (mFastForwardContainer.getVisibility() == VISIBLE) {
            mFastForwardContainer.startAnimation(mFadeOutAnim);
            mFastForwardContainer.setVisibility(GONE);
        }
    }
    
    public void showBrightnessDialog(int percentage) {
        updateBrightnessUI(percentage);
    }
    
    public void showVolumeDialog(int percentage) {
        updateVolumeUI(percentage);
    }
    
    /**
     * 更新拖动时的UI显示
     */
    public void updateSeekUI(boolean isForward, long targetTime) {
        // Uses the duration cached by the last onPositionChange, which is still 0 until one
        // arrives. isForward maps to ±1000 only to pick the icon.
        if (mFastForwardContainer != null) {
            // 更新时间和图标状态
            // 注意：targetTime 是 long 类型，需要强转为 int
            updateFastForwardUI((int) targetTime, isForward ? 1000 : -1000, mDuration);
        }
    }

    /**
     * Setting a listener stops start, stop and position notifications from reaching the
     * AvVideoController. Passing null restores the controller path.
     */
    public void setOnSlideGestureListener(OnSlideGestureListener listener) {
        mSlideGestureListener = listener;
    }
    
    // 手势监听接口
    public interface OnSlideGestureListener {
        void onStartSlide();
        void onStopSlide();
        /**
         * Receives the raw positions and duration after the seek panel has already been updated.
         */
        void onPositionChange(int newPosition, int oldPosition, int duration);
    }
}
