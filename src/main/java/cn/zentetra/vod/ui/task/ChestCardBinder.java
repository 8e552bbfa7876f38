/*
 * Fills a chest card with one row of chest items for a single chest type, chosen by a filter
 * string, and sends taps on each item's button to a caller-supplied claim callback. bindChestCard
 * does all the binding: it finds the card's child views and hides the card when the data is
 * missing, disabled or has no matching chests. Otherwise it rebuilds the row from scratch.
 * preventParentIntercept is attached as the scroll view's touch listener, and onChestClick runs on
 * each button tap using the chest state captured when the row was built. The class keeps no state
 * between calls, so each bind fully replaces what the previous one drew.
 */
package cn.zentetra.vod.ui.task;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.session.DrawableUtil;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TaskChestBean;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class ChestCardBinder {
    /**
     * Called by onChestClick with the chest id, and only when the tapped chest was neither claimed
     * nor unclaimable at bind time.
     */
    public interface ClaimCallback {
        void onClaim(int chestId);
    }

    public static void bindChestCard(@NonNull Activity activity, @Nullable View chestCardRoot, @Nullable TaskChestBean data, @NonNull String chestTypeFilter, @Nullable ClaimCallback claimCallback) {
        if (chestCardRoot == null) {
            return;
        }
        // Any root that is not a CardView is left untouched, with no visibility change.
        if (!(chestCardRoot instanceof CardView)) {
            return;
        }
        CardView card = (CardView) chestCardRoot;
        TextView sectionTitle = chestCardRoot.findViewById(R.id.tv_fragment_chest_section_title);
        TextView totalView = chestCardRoot.findViewById(R.id.tv_fragment_chest_total);
        LinearLayout chestContainer = chestCardRoot.findViewById(R.id.ll_fragment_task_chest_list);
        HorizontalScrollView scrollView = chestCardRoot.findViewById(R.id.hsv_fragment_task_chest);
        // The scroll view is optional, but the title, total and item container are required; if
        // any of them is missing nothing changes, not even visibility.
        if (sectionTitle == null || totalView == null || chestContainer == null) {
            return;
        }
        // The touch listener is installed before the data checks, so it is in place even while the
        // card is hidden; each later bind replaces it with an equivalent one.
        if (scrollView != null) {
            scrollView.setOnTouchListener((v, event) -> preventParentIntercept(v, event));
        }
        // Removing the old items as well as hiding the card means a card shown again later starts
        // empty instead of showing stale chests.
        if (data == null || !data.isEnabled()) {
            card.setVisibility(View.GONE);
            chestContainer.removeAllViews();
            return;
        }
        // The filter is trimmed and lower-cased, so " Daily " matches "daily", and a null filter
        // falls back to daily. Any other value gets the growth title, while chests are still
        // matched against the exact normalized filter text.
        String filter = chestTypeFilter != null ? chestTypeFilter.trim().toLowerCase() : "daily";
        if ("daily".equals(filter)) {
            sectionTitle.setText("每日宝箱");
        } else {
            sectionTitle.setText("成长宝箱");
        }
        // A negative total is shown as 0.
        totalView.setText(String.valueOf(Math.max(0, data.getTotalCompletedTasks())));
        totalView.setTextColor(DrawableUtil.getThemeColor(activity));

        List<TaskChestBean.ChestItem> filteredChests = new ArrayList<>();
        List<TaskChestBean.ChestItem> chests = data.getChests();
        if (chests != null) {
            for (TaskChestBean.ChestItem chest : chests) {
                if (chest == null) {
                    continue;
                }
                // A chest with no type counts as daily, so it is kept with filter "daily" and
                // dropped with any other filter; null entries were skipped above.
                String chestType = chest.getChestType() != null ? chest.getChestType().trim().toLowerCase() : "daily";
                if (filter.equals(chestType)) {
                    filteredChests.add(chest);
                }
            }
        }

        // Enabled data whose chests all belong to other types hides the card in the same way as
        // disabled data.
        if (filteredChests.isEmpty()) {
            card.setVisibility(View.GONE);
            chestContainer.removeAllViews();
            return;
        }

        card.setVisibility(View.VISIBLE);
        // Each bind inflates fresh item views, so button colour, enabled state and listeners never
        // carry over from an earlier bind. This is why the canClaim branch below can leave the
        // text colour at the layout default.
        chestContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (TaskChestBean.ChestItem chest : filteredChests) {
            View itemView = inflater.inflate(R.layout.item_task_chest_card, chestContainer, false);
            CardView cardItem = (CardView) itemView;
            ImageView iconView = itemView.findViewById(R.id.iv_chest_icon);
            TextView thresholdView = itemView.findViewById(R.id.tv_chest_threshold);
            Button actionButton = itemView.findViewById(R.id.btn_chest_action);
            // An item layout missing any of these views is skipped and never added, so the row can
            // hold fewer items than filteredChests.
            if (iconView == null || thresholdView == null || actionButton == null) {
                continue;
            }

            // Zero or negative counts are shown as 1; for example, a required count of 0 produces
            // the label for 1 task.
            int requiredCount = Math.max(1, chest.getRequiredCount());
            // Only show target number like "3任务" or "5任务".
            thresholdView.setText(requiredCount + "任务");

            boolean claimed = chest.isClaimed();
            boolean canClaim = chest.isCanClaim();
            // Claimed takes priority over canClaim, so a chest reporting both shows the received
            // state with a disabled button.
            if (claimed) {
                actionButton.setText("已领取");
                actionButton.setBackgroundResource(R.drawable.bg_button_gray_disabled);
                actionButton.setEnabled(false);
                actionButton.setTextColor(0xFF999999);
            } else if (canClaim) {
                actionButton.setText("领取");
                DrawableUtil.applyThemeBackground(actionButton, 15.0F);
                actionButton.setEnabled(true);
            } else {
                actionButton.setText("未达成");
                actionButton.setBackgroundResource(R.drawable.bg_button_gray_disabled);
                actionButton.setEnabled(false);
                actionButton.setTextColor(0xFF999999);
            }

            // Chests that are neither claimed nor claimable are drawn faded at 42% opacity.
            iconView.setAlpha(claimed || canClaim ? 1.0f : 0.42f);
            cardItem.setCardElevation(0f);

            // Claimed chests show the open icon and all others the closed icon. A non-empty URL is
            // loaded with the matching default drawable as placeholder and error image, and an
            // empty or null URL loads that default directly.
            if (claimed) {
                String iconOpen = chest.getIconOpen();
                if (!TextUtils.isEmpty(iconOpen)) {
                    Glide.with(activity)
                            .load(iconOpen)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.ic_task_chest_open_default)
                            .error(R.drawable.ic_task_chest_open_default)
                            .into(iconView);
                } else {
                    Glide.with(activity).load(R.drawable.ic_task_chest_open_default).into(iconView);
                }
            } else {
                String iconClosed = chest.getIconClosed();
                if (!TextUtils.isEmpty(iconClosed)) {
                    Glide.with(activity)
                            .load(iconClosed)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.ic_task_chest_closed_default)
                            .error(R.drawable.ic_task_chest_closed_default)
                            .into(iconView);
                } else {
                    Glide.with(activity).load(R.drawable.ic_task_chest_closed_default).into(iconView);
                }
            }

            // claimed and canClaim are captured here, so the click handler acts on the bind-time
            // state until the card is bound again.
            int chestId = chest.getId();
            actionButton.setOnClickListener(v -> onChestClick(claimed, canClaim, claimCallback, chestId, v));
            chestContainer.addView(itemView);
        }
    }

    /**
     * Asks the ancestor chain not to intercept touches from finger-down until the gesture ends, so
     * an enclosing scrolling container does not take the horizontal drag. Returning false lets the
     * scroll view still handle the event itself.
     */
    public static boolean preventParentIntercept(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    /**
     * A tap on a claimed chest does nothing. A claimable chest forwards its id to the callback if
     * one was given, and any other chest shows a short toast with the not-reached text.
     */
    public static void onChestClick(boolean claimed, boolean canClaim, ClaimCallback claimCallback, int chestId, View v) {
        if (claimed) {
            return;
        }
        if (canClaim) {
            if (claimCallback != null) {
                claimCallback.onClaim(chestId);
            }
        } else {
            ToastUtils.showShort("未达成");
        }
    }
}
