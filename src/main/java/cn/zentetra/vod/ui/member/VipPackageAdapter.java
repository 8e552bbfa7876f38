/*
 * Binds a list of VIP package cards with single selection and live promo countdown badges.
 * setPackages replaces the list and selects the first entry. Taps go through selectPosition, which
 * redraws the old and new card and notifies the OnPackageSelectedListener. The full bind and the
 * payload bind both draw badges through bindPackageCard. This lets the once-per-second
 * countdownRunnable refresh only the badge text without rebinding whole cards. The owner must call
 * stopCountdown to end that loop, because the runnable keeps reposting itself on the main-thread
 * Handler while handler is set.
 */
package cn.zentetra.vod.ui.member;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.PayVipPackageBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * VIP 套餐 RecyclerView Adapter
 *
 * 支持：推荐标签徽章、倒计时徽章（限时/新人）、折扣徽章。
 */
public class VipPackageAdapter extends RecyclerView.Adapter<VipPackageAdapter.PackageViewHolder> {

    /**
     * Payload tag that the countdown tick passes to notifyItemRangeChanged; the payload bind
     * overload matches it with equals.
     */
    public static final Object COUNTDOWN_PAYLOAD = "countdown";

    public List<PayVipPackageBean> packages = new ArrayList<>();
    /**
     * Adapter index of the selected card, or -1 when the list is empty.
     */
    public int selectedPosition = -1;
    public OnPackageSelectedListener listener;
    /**
     * Non-null only while a countdown runs; run() checks it, so clearing it in stopCountdown also
     * ends a tick that is already queued.
     */
    public android.os.Handler handler;

    public interface OnPackageSelectedListener {
        void onPackageSelected(PayVipPackageBean pkg);
    }

    public final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here skips the repost below, which ends the loop when the list is empty or
            // the countdown was stopped.
            if (packages.isEmpty() || handler == null) return;
            // 以 payload 方式刷新，只重绑徽章
            notifyItemRangeChanged(0, packages.size(), COUNTDOWN_PAYLOAD);
            // Reposts itself, so the badges update about once a second until stopCountdown or an
            // empty list ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @NonNull
    @Override
    public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vip_package, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PackageViewHolder holder, int position) {
        PayVipPackageBean pkg = packages.get(position);

        holder.packageName.setText(pkg.getDisplayName());
        holder.packageDesc.setText("有效期 " + pkg.getDurationDays() + " 天");

        // 赠送福利文案，无数据时隐藏整排
        StringBuilder rewards = new StringBuilder();
        boolean hasReward = false;
        // Each reward with a positive amount is appended, separated by two spaces; e.g. 100 coins
        // and 50 points give the coin text and the point text on one line, with the growth text
        // left out.
        if (pkg.getBonusCoin() > 0) {
            rewards.append("赠送金币：").append(pkg.getBonusCoin());
            hasReward = true;
        }
        if (pkg.getBonusGrowth() > 0) {
            if (hasReward) {
                rewards.append("  ");
            }
            rewards.append("赠送成长值：").append(pkg.getBonusGrowth());
            hasReward = true;
        }
        if (pkg.getBonusPoint() > 0) {
            if (hasReward) {
                rewards.append("  ");
            }
            rewards.append("赠送积分：").append(pkg.getBonusPoint());
            hasReward = true;
        }
        if (hasReward) {
            holder.packageRewards.setText(rewards.toString());
            holder.packageRewards.setVisibility(View.VISIBLE);
        } else {
            holder.packageRewards.setVisibility(View.GONE);
        }

        double effective = pkg.getEffectivePriceCny();
        holder.packagePrice.setText("¥" + String.format(Locale.getDefault(), "%.2f", effective));

        // A strike price from the server takes priority. The original price is used only when that
        // is missing and is higher than the effective price. The struck price shows only when it
        // is above the effective price: effective 19.9 with original 30 shows "¥30.00" struck
        // through, while original 19.9 hides it.
        Double strike = pkg.getDisplayStrikePrice();
        if (strike == null && pkg.getOriginalPrice() != null && pkg.getOriginalPrice() > effective) {
            strike = pkg.getOriginalPrice();
        }
        if (strike != null && strike > effective) {
            holder.originalPrice.setText("¥" + String.format(Locale.getDefault(), "%.2f", strike));
            // The strike-through flag is OR-ed into the existing paint flags so the other flags
            // are kept.
            holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags()
                    | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originalPrice.setVisibility(View.VISIBLE);
        } else {
            holder.originalPrice.setVisibility(View.GONE);
        }

        bindPackageCard(holder, pkg);

        // 选中状态
        if (position == selectedPosition) {
            // Only the background and the indicator differ between the two branches. Text colors
            // are set in both, so a recycled holder always gets defined colors.
            holder.packageLayout.setBackgroundResource(R.drawable.bg_plan_selected_v2);
            holder.selectedIndicator.setVisibility(View.VISIBLE);
            holder.packageName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
            holder.packageDesc.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.color_text_secondary));
            holder.packagePrice.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.app_golden));
        } else {
            holder.packageLayout.setBackgroundResource(R.drawable.bg_plan_unselected_v2);
            holder.selectedIndicator.setVisibility(View.GONE);
            holder.packageName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
            holder.packageDesc.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.color_text_secondary));
            holder.packagePrice.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.app_golden));
        }

        // Clicks go through selectPosition, so tapping the card that is already selected does
        // nothing.
        holder.packageLayout.setOnClickListener(v -> onItemClick(position, v));
    }

    @Override
    public void onBindViewHolder(@NonNull PackageViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A countdown payload rebinds only the badges and returns. An empty payload list, or
        // payloads that are all something else, fall through to the full bind.
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                if (COUNTDOWN_PAYLOAD.equals(payload)) {
                    bindPackageCard(holder, packages.get(position));
                    return;
                }
            }
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    private void onItemClick(int position, View v) {
        selectPosition(position);
    }

    public void selectPosition(int position) {
        // Out-of-range or repeated positions are ignored, so the listener only fires on a real
        // change.
        if (position < 0 || position >= packages.size() || position == selectedPosition) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = position;
        // Both the old and the new card are redrawn, so only one card shows the selected
        // background and indicator.
        notifyItemChanged(previous);
        notifyItemChanged(selectedPosition);
        if (listener != null) {
            listener.onPackageSelected(packages.get(selectedPosition));
        }
    }

    public final void bindPackageCard(PackageViewHolder holder, PayVipPackageBean pkg) {
        // The limited-time and newbie badges append their countdowns. The recommend badge appears
        // only for recommended packages and uses the server tag color. Its text is the trimmed
        // tag, or a default label when the tag is blank.
        bindBadge(holder.limitedBadge, pkg.isShowLimitedPromo(),
                "限时优惠", pkg.getPromoCountdownEnd(), true, null);
        bindBadge(holder.newbieBadge, pkg.isShowNewbiePromo(),
                "新人优惠", pkg.getNewbieCountdownEnd(), true, null);

        boolean showRecommend = pkg.isRecommended();
        if (showRecommend) {
            String tagText = pkg.getTag();
            if (tagText == null || tagText.trim().isEmpty()) {
                tagText = "推荐";
            } else {
                tagText = tagText.trim();
            }
            bindBadge(holder.recommendBadge, true, tagText, 0L, false, pkg.getTagColor());
        } else {
            holder.recommendBadge.setVisibility(View.GONE);
        }

        String discountText = pkg.getDiscountBadgeText();
        // The discount badge needs both its flag and non-empty text.
        boolean showDiscount = pkg.isShowDiscountBadge()
                && discountText != null && !discountText.isEmpty();
        bindBadge(holder.discountBadge, showDiscount, discountText, 0L, false, null);

        // The badge strip is hidden when no badge is shown, and only a shown strip is lifted over
        // the card's top edge.
        boolean hasCornerBadge = pkg.isShowLimitedPromo()
                || pkg.isShowNewbiePromo()
                || pkg.isRecommended()
                || showDiscount;
        if (holder.cornerBadgesLayout != null) {
            holder.cornerBadgesLayout.setVisibility(hasCornerBadge ? View.VISIBLE : View.GONE);
        }
        if (holder.cornerBadgesScroll != null) {
            holder.cornerBadgesScroll.setVisibility(hasCornerBadge ? View.VISIBLE : View.GONE);
        }
        if (hasCornerBadge) {
            postOffsetCornerBadges(holder);
        }
    }

    public final void postOffsetCornerBadges(PackageViewHolder holder) {
        // 徽章区域向上偏移自身一半高度，超出卡片顶部；同时增加 item 顶部内边距留出空间
        holder.cornerBadgesScroll.post(() -> {
            // post runs after layout, because getHeight is 0 before then; if it is still 0,
            // nothing changes. For example, a height of 25 gives a translation of -12.5 and a top
            // padding of ceil(12.5) = 13.
            int height = holder.cornerBadgesScroll.getHeight();
            if (height <= 0) return;
            float icloudOverflow = height / 2f;
            holder.cornerBadgesScroll.setTranslationY(-icloudOverflow);
            int topPadding = (int) Math.ceil(icloudOverflow);
            View item = holder.itemView;
            item.setPadding(item.getPaddingLeft(), topPadding, item.getPaddingRight(), item.getPaddingBottom());
        });
    }

    /**
     * @param baseText 徽章文字；需要倒计时时与倒计时拼接显示
     */
    public final void bindBadge(TextView badge, boolean show, String baseText,
                           long countdownEnd, boolean appendCountdown, String recommendColor) {
        // A hidden badge returns before any text or style is applied.
        if (!show) {
            badge.setVisibility(View.GONE);
            return;
        }
        String text = baseText != null ? baseText : "";
        // The countdown is appended only when it is requested and an end time is set, e.g. "限时优惠
        // 01:02:03". An end time already passed still appends "00:00:00".
        if (appendCountdown && countdownEnd > 0) {
            String countdown = formatCountdown(countdownEnd);
            if (countdown != null && !countdown.isEmpty()) {
                text = text + " " + countdown;
            }
        }
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
        // Style precedence: a tag color wins, then the discount badge's own drawable (matched by
        // view id), and otherwise the default promo style.
        if (recommendColor != null) {
            applyBadgeColor(badge, recommendColor);
        } else if (badge.getId() == R.id.tv_badge_discount) {
            badge.setBackgroundResource(R.drawable.bg_vip_corner_badge_discount);
            badge.setTextColor(android.graphics.Color.parseColor("#1A1A1A"));
        } else {
            applyDefaultBadgeStyle(badge);
        }
    }

    public static void applyDefaultBadgeStyle(TextView badge) {
        badge.setBackgroundResource(R.drawable.bg_vip_corner_badge_promo);
        badge.setTextColor(android.graphics.Color.parseColor("#1A1A1A"));
    }

    /**
     * Accepts hex with or without the leading "#". A blank color gets the recommend drawable, and
     * a value that Color.parseColor rejects gets the same fallback through the catch. A parsed
     * color becomes a rounded GradientDrawable, with dark or white text chosen by isLightColor.
     */
    public static void applyBadgeColor(TextView badge, String colorStr) {
        try {
            String hex = colorStr != null ? colorStr.trim() : "";
            if (hex.isEmpty()) {
                badge.setBackgroundResource(R.drawable.bg_vip_corner_badge_recommend);
                badge.setTextColor(android.graphics.Color.parseColor("#1A1A1A"));
                return;
            }
            if (!hex.startsWith("#")) {
                hex = "#" + hex;
            }
            int colorValue = android.graphics.Color.parseColor(hex);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(colorValue);
            drawable.setCornerRadius(12f);
            badge.setBackground(drawable);
            badge.setTextColor(isLightColor(colorValue)
                    ? android.graphics.Color.parseColor("#1A1A1A")
                    : android.graphics.Color.WHITE);
        } catch (Exception e) {
            badge.setBackgroundResource(R.drawable.bg_vip_corner_badge_recommend);
            badge.setTextColor(android.graphics.Color.parseColor("#1A1A1A"));
        }
    }

    /**
     * Computes weighted brightness, 0.299 R + 0.587 G + 0.114 B, scaled to 0..1, and treats
     * anything above 0.62 as light. White gives 1.0 and gets dark text; pure red gives 0.299 and
     * gets white text.
     */
    public static boolean isLightColor(int color) {
        double luminance = (0.299 * android.graphics.Color.red(color)
                + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255;
        return luminance > 0.62;
    }

    /**
     * endTime is in epoch seconds and is compared with the current time in seconds. For example,
     * 90061 seconds left splits into 1 day, 1 hour, 1 minute and 1 second and shows "1天01:01:01".
     * Under one day the day part is dropped, and a past or current end shows "00:00:00".
     */
    public static String formatCountdown(long endTime) {
        long remaining = endTime - (System.currentTimeMillis() / 1000);
        if (remaining <= 0) {
            return "00:00:00";
        }
        long days = remaining / 86400;
        long hours = (remaining % 86400) / 3600;
        long minutes = (remaining % 3600) / 60;
        long seconds = remaining % 60;

        if (days > 0) {
            return String.format(Locale.getDefault(), "%d天%02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns null when nothing is selected.
     */
    public PayVipPackageBean getSelectedPackage() {
        if (selectedPosition >= 0 && selectedPosition < packages.size()) {
            return packages.get(selectedPosition);
        }
        return null;
    }

    /**
     * Copies the given list into the adapter's own list and treats null as empty. It then selects
     * the first entry without notifying the listener and redraws every card.
     */
    public void setPackages(List<PayVipPackageBean> list) {
        packages.clear();
        if (list != null) {
            packages.addAll(list);
        }
        selectedPosition = list != null && !list.isEmpty() ? 0 : -1;
        notifyDataSetChanged();
    }

    public void setListener(OnPackageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * True when any package has a promo or newbie end time, even one that has already passed.
     */
    public final boolean hasCountdown() {
        for (PayVipPackageBean pkg : packages) {
            if (pkg.getPromoCountdownEnd() > 0 || pkg.getNewbieCountdownEnd() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any earlier loop is stopped first, so calling this twice doesn't double the tick rate; when
     * no package has a countdown, no handler is created.
     */
    public void startCountdown() {
        stopCountdown();
        if (!hasCountdown()) return;
        handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.post(countdownRunnable);
    }

    public void stopCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
            handler = null;
        }
    }

    /**
     * Holds the card's views, which are looked up once for each inflated item view.
     */
    public static class PackageViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout packageLayout;
        public View cornerBadgesScroll;
        public android.widget.LinearLayout cornerBadgesLayout;
        public TextView limitedBadge;
        public TextView newbieBadge;
        public TextView recommendBadge;
        public TextView discountBadge;
        public ImageView selectedIndicator;
        public TextView packageName;
        public TextView packageDesc;
        public TextView packageRewards;
        public TextView packagePrice;
        public TextView originalPrice;

        public PackageViewHolder(@NonNull View itemView) {
            super(itemView);
            packageLayout = itemView.findViewById(R.id.layout_package);
            cornerBadgesScroll = itemView.findViewById(R.id.scroll_corner_badges);
            cornerBadgesLayout = itemView.findViewById(R.id.layout_corner_badges);
            limitedBadge = itemView.findViewById(R.id.tv_badge_limited);
            newbieBadge = itemView.findViewById(R.id.tv_badge_newbie);
            recommendBadge = itemView.findViewById(R.id.tv_badge_recommend);
            discountBadge = itemView.findViewById(R.id.tv_badge_discount);
            selectedIndicator = itemView.findViewById(R.id.iv_selected_indicator);
            packageName = itemView.findViewById(R.id.tv_package_name);
            packageDesc = itemView.findViewById(R.id.tv_package_desc);
            packageRewards = itemView.findViewById(R.id.tv_package_rewards);
            packagePrice = itemView.findViewById(R.id.tv_package_price);
            originalPrice = itemView.findViewById(R.id.tv_original_price);
        }
    }
}
