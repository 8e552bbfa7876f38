/*
 * Bottom-anchored payment dialog that shows the order price, optional package details (a
 * struck-through original price, a special price, a points deduction switch) and a choice between
 * WeChat and Alipay. All wiring happens in init, which both constructors call only after assigning
 * their fields, because init reads packageItem and userPoints. The current choice and the points
 * switch are held in selectedPayment and usePointsDiscount, and the confirm button passes both to
 * the listener. Without a listener, confirm does nothing.
 */
package cn.zentetra.vod.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PointPurchseBean;
import cn.zentetra.vod.bean.VipPackageBean;

import androidx.annotation.NonNull;

public class ModernPayDialog extends Dialog {

    /**
     * These strings are the payType values handed to the listener.
     */
    public static final String PAYMENT_WECHAT = "wechat";
    public static final String PAYMENT_ALIPAY = "alipay";

    // 支付方式选项
    private String selectedPayment = PAYMENT_WECHAT;

    // UI组件
    private TextView tvProductName;
    private TextView tvPrice;
    private TextView tvOriginalPrice;
    private RelativeLayout layoutDiscountPrice;
    private RelativeLayout layoutPointsDiscount;
    private RelativeLayout layoutFinalPrice;
    private TextView tvPointsInfo;
    private TextView tvFinalPrice;
    private SwitchCompat switchPoints;
    private Button btnConfirmPay;
    
    // 支付方式选择组件
    private RelativeLayout layoutWechatPay;
    private RelativeLayout layoutAlipay;
    private RadioButton rbWechat;
    private RadioButton rbAlipay;
    private ImageView ivClose;

    private OnPayDialogClickListener listener;
    private PointPurchseBean orderData;
    private VipPackageBean.PackageItem packageItem;
    private int userPoints;
    /**
     * Stays false unless the points switch is turned on, and is reset to false when the deduction
     * section is hidden.
     */
    private boolean usePointsDiscount = false;

    // 支付方式点击监听
    public interface OnPayDialogClickListener {
        // 支付方式点击监听（包含是否使用金币抵扣）
        default void onPayTypeClick(ModernPayDialog dialog, String payType, boolean usePointsDiscount) {
            // The default implementation only closes the dialog; implementers override it to start
            // the payment.
            dialog.dismiss();
        }
        
        // 不带金币抵扣参数，默认不使用金币抵扣
        default void onPayTypeClick(ModernPayDialog dialog, String payType) {
            // The two-argument form forwards with false. The dialog itself always calls the
            // three-argument form.
            onPayTypeClick(dialog, payType, false);
        }
    }

    // 构造函数
    public ModernPayDialog(@NonNull Context context, PointPurchseBean data) {
        // This constructor leaves packageItem null and userPoints at 0, so init takes the generic
        // "VIP会员套餐" branch.
        super(context, R.style.DialogStyle);
        this.orderData = data;
        init(context);
    }

    public ModernPayDialog(@NonNull Context context, PointPurchseBean data, VipPackageBean.PackageItem packageItem, int userPoints) {
        super(context, R.style.DialogStyle);
        this.orderData = data;
        this.packageItem = packageItem;
        this.userPoints = userPoints;
        init(context);
    }

    private void init(Context context) {
        // 加载布局
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_payment_modern, null);
        // The layout is inflated with no parent, so its size comes from the window attributes set
        // below.
        setContentView(rootView);

        // 初始化UI组件
        tvProductName = rootView.findViewById(R.id.tv_product_name);
        tvPrice = rootView.findViewById(R.id.tv_price);
        tvOriginalPrice = rootView.findViewById(R.id.tv_original_price);
        layoutDiscountPrice = rootView.findViewById(R.id.layout_discount_price);
        layoutPointsDiscount = rootView.findViewById(R.id.layout_points_discount);
        layoutFinalPrice = rootView.findViewById(R.id.layout_final_price);
        tvPointsInfo = rootView.findViewById(R.id.tv_points_info);
        tvFinalPrice = rootView.findViewById(R.id.tv_final_price);
        switchPoints = rootView.findViewById(R.id.switch_points);
        btnConfirmPay = rootView.findViewById(R.id.btn_confirm_pay);
        
        // 初始化支付方式选择组件
        layoutWechatPay = rootView.findViewById(R.id.layout_wechat_pay);
        layoutAlipay = rootView.findViewById(R.id.layout_alipay);
        rbWechat = rootView.findViewById(R.id.rb_wechat);
        rbAlipay = rootView.findViewById(R.id.rb_alipay);
        ivClose = rootView.findViewById(R.id.iv_close);

        // 设置窗口样式
        Window window = getWindow();
        if (window != null) {
            // Pinned to the bottom at full width and content height. The transparent window
            // background lets only the layout's own background show.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // 设置商品信息
        if (orderData != null) {
            // The order price is shown first and is replaced below if the package has a differing
            // special price.
            tvPrice.setText("¥" + orderData.getOrderPrice());
            
            // 如果有套餐数据，显示套餐信息
            if (packageItem != null) {
                tvProductName.setText(packageItem.getPackageName());
                
                // 显示特价信息（只有存在特价的情况）
                if (packageItem.getIsDiscount() && packageItem.getCurrentPrice() != null && 
                    !packageItem.getPackagePrice().equals(packageItem.getCurrentPrice())) {
                    layoutDiscountPrice.setVisibility(View.VISIBLE);
                    tvOriginalPrice.setText("¥" + packageItem.getPackagePrice());
                    // 设置删除线
                    tvOriginalPrice.setPaintFlags(tvOriginalPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                    
                    // 显示特价价格
                    tvPrice.setText("¥" + packageItem.getCurrentPrice());
                }
                
                // 显示金币抵扣信息（只有金币足够的情况）
                if (packageItem.getCanUsePoints() && packageItem.getPointsNeeded() > 0 && 
                    packageItem.getDiscountAmount() > 0 && userPoints >= packageItem.getPointsNeeded()) {
                    layoutPointsDiscount.setVisibility(View.VISIBLE);
                    // The discount is formatted to two decimals in the default locale.
                    tvPointsInfo.setText("可用" + packageItem.getPointsNeeded() + "金币抵扣¥" + 
                        String.format("%.2f", packageItem.getDiscountAmount()) + " (当前金币: " + userPoints + ")");
                    
                    // 设置金币开关监听
                    switchPoints.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        usePointsDiscount = isChecked;
                        // 更新最终付款金额显示
                        updateFinalPrice();
                    });
                } else {
                    layoutPointsDiscount.setVisibility(View.GONE);
                    layoutFinalPrice.setVisibility(View.GONE);
                    usePointsDiscount = false;
                }
            } else {
                // Without package data the name is fixed, and neither the deduction nor the
                // final-price row is shown.
                tvProductName.setText("VIP会员套餐");
                // 隐藏金币抵扣和最终付款信息
                layoutPointsDiscount.setVisibility(View.GONE);
                layoutFinalPrice.setVisibility(View.GONE);
            }
        }
        
        // 设置默认支付方式选择
        rbWechat.setChecked(true);
        rbAlipay.setChecked(false);
        selectedPayment = PAYMENT_WECHAT;
        
        // 设置支付方式选择监听
        layoutWechatPay.setOnClickListener(v -> {
            rbWechat.setChecked(true);
            rbAlipay.setChecked(false);
            selectedPayment = PAYMENT_WECHAT;
        });
        
        layoutAlipay.setOnClickListener(v -> {
            rbWechat.setChecked(false);
            rbAlipay.setChecked(true);
            selectedPayment = PAYMENT_ALIPAY;
        });
        
        // 设置RadioButton选择监听
        rbWechat.setOnClickListener(v -> {
            rbWechat.setChecked(true);
            rbAlipay.setChecked(false);
            selectedPayment = PAYMENT_WECHAT;
        });
        
        rbAlipay.setOnClickListener(v -> {
            rbWechat.setChecked(false);
            rbAlipay.setChecked(true);
            selectedPayment = PAYMENT_ALIPAY;
        });

        // 设置确认支付按钮监听
        btnConfirmPay.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPayTypeClick(this, selectedPayment, usePointsDiscount);
            }
        });

        // 设置关闭按钮监听
        ivClose.setOnClickListener(v -> dismiss());
    }

    // 更新最终付款金额显示
    private void updateFinalPrice() {
        // The final price shown is the package's own finalPrice and is not computed here. It
        // appears only while the switch is on and that value is present.
        if (usePointsDiscount && packageItem != null && packageItem.getFinalPrice() != null) {
            layoutFinalPrice.setVisibility(View.VISIBLE);
            tvFinalPrice.setText("¥" + packageItem.getFinalPrice());
        } else {
            layoutFinalPrice.setVisibility(View.GONE);
        }
    }
    
    // 获取是否使用金币抵扣
    public boolean isUsePointsDiscount() {
        // Reflects the last switch state, or false when the deduction section was hidden.
        return usePointsDiscount;
    }

    // 设置点击监听
    public void setOnPayDialogClickListener(OnPayDialogClickListener listener) {
        // Can be set any time before confirm is tapped, because the confirm handler reads this
        // field at click time.
        this.listener = listener;
    }
}
