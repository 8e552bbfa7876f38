// Stand-in for the output of the retired kotlinx.android.synthetic compiler plugin (Kotlin 2 no longer has it):
// the extension properties it would generate for res/layout/fragment_user.xml, each a findViewById of the id it is
// named after, typed as the layout has the view; on Activity, Fragment (through its view) and View receivers.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.fragment_user

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import cn.zentetra.vod.R

/**
 * Each read here runs findViewById again. The plugin's generated code for Activity and Fragment
 * receivers keeps found views in a per-instance cache, so in this stub every repeated read, in a
 * loop or a bind step, searches the view tree again.
 */
val Activity.header_layout: android.view.View get() = findViewById(R.id.header_layout)
/**
 * requireView() throws IllegalStateException while the fragment has no view, that is, before
 * onCreateView returns or after onDestroyView. The plugin's Fragment property reads getView()
 * instead and gives null at those times. So a read made too early or too late throws here, where
 * with the plugin it would give null. This holds for every Fragment property in this file.
 */
val Fragment.header_layout: android.view.View get() = requireView().findViewById(R.id.header_layout)
val View.header_layout: android.view.View get() = findViewById(R.id.header_layout)

val Activity.iv_gift_card: android.widget.ImageView get() = findViewById(R.id.iv_gift_card)
val Fragment.iv_gift_card: android.widget.ImageView get() = requireView().findViewById(R.id.iv_gift_card)
val View.iv_gift_card: android.widget.ImageView get() = findViewById(R.id.iv_gift_card)

val Activity.iv_header_bg: android.widget.ImageView get() = findViewById(R.id.iv_header_bg)
val Fragment.iv_header_bg: android.widget.ImageView get() = requireView().findViewById(R.id.iv_header_bg)
val View.iv_header_bg: android.widget.ImageView get() = findViewById(R.id.iv_header_bg)

val Activity.iv_my_coins: android.widget.ImageView get() = findViewById(R.id.iv_my_coins)
val Fragment.iv_my_coins: android.widget.ImageView get() = requireView().findViewById(R.id.iv_my_coins)
val View.iv_my_coins: android.widget.ImageView get() = findViewById(R.id.iv_my_coins)

val Activity.iv_my_points: android.widget.ImageView get() = findViewById(R.id.iv_my_points)
val Fragment.iv_my_points: android.widget.ImageView get() = requireView().findViewById(R.id.iv_my_points)
val View.iv_my_points: android.widget.ImageView get() = findViewById(R.id.iv_my_points)

val Activity.iv_notification: android.widget.ImageView get() = findViewById(R.id.iv_notification)
val Fragment.iv_notification: android.widget.ImageView get() = requireView().findViewById(R.id.iv_notification)
val View.iv_notification: android.widget.ImageView get() = findViewById(R.id.iv_notification)

val Activity.iv_scan_code: android.widget.ImageView get() = findViewById(R.id.iv_scan_code)
val Fragment.iv_scan_code: android.widget.ImageView get() = requireView().findViewById(R.id.iv_scan_code)
val View.iv_scan_code: android.widget.ImageView get() = findViewById(R.id.iv_scan_code)

val Activity.iv_user_level: android.widget.ImageView get() = findViewById(R.id.iv_user_level)
val Fragment.iv_user_level: android.widget.ImageView get() = requireView().findViewById(R.id.iv_user_level)
val View.iv_user_level: android.widget.ImageView get() = findViewById(R.id.iv_user_level)

val Activity.iv_user_pic: android.widget.ImageView get() = findViewById(R.id.iv_user_pic)
val Fragment.iv_user_pic: android.widget.ImageView get() = requireView().findViewById(R.id.iv_user_pic)
val View.iv_user_pic: android.widget.ImageView get() = findViewById(R.id.iv_user_pic)

val Activity.line_expand: android.view.View get() = findViewById(R.id.line_expand)
val Fragment.line_expand: android.view.View get() = requireView().findViewById(R.id.line_expand)
val View.line_expand: android.view.View get() = findViewById(R.id.line_expand)

val Activity.llCollect: android.widget.LinearLayout get() = findViewById(R.id.llCollect)
val Fragment.llCollect: android.widget.LinearLayout get() = requireView().findViewById(R.id.llCollect)
val View.llCollect: android.widget.LinearLayout get() = findViewById(R.id.llCollect)

val Activity.llDownloadRecord: android.widget.LinearLayout get() = findViewById(R.id.llDownloadRecord)
val Fragment.llDownloadRecord: android.widget.LinearLayout get() = requireView().findViewById(R.id.llDownloadRecord)
val View.llDownloadRecord: android.widget.LinearLayout get() = findViewById(R.id.llDownloadRecord)

val Activity.llExpand: android.widget.LinearLayout get() = findViewById(R.id.llExpand)
val Fragment.llExpand: android.widget.LinearLayout get() = requireView().findViewById(R.id.llExpand)
val View.llExpand: android.widget.LinearLayout get() = findViewById(R.id.llExpand)

val Activity.llPlayScore: android.widget.LinearLayout get() = findViewById(R.id.llPlayScore)
val Fragment.llPlayScore: android.widget.LinearLayout get() = requireView().findViewById(R.id.llPlayScore)
val View.llPlayScore: android.widget.LinearLayout get() = findViewById(R.id.llPlayScore)

val Activity.llPurchaseRecord: android.widget.LinearLayout get() = findViewById(R.id.llPurchaseRecord)
val Fragment.llPurchaseRecord: android.widget.LinearLayout get() = requireView().findViewById(R.id.llPurchaseRecord)
val View.llPurchaseRecord: android.widget.LinearLayout get() = findViewById(R.id.llPurchaseRecord)

val Activity.llServiceManage: android.widget.LinearLayout get() = findViewById(R.id.llServiceManage)
val Fragment.llServiceManage: android.widget.LinearLayout get() = requireView().findViewById(R.id.llServiceManage)
val View.llServiceManage: android.widget.LinearLayout get() = findViewById(R.id.llServiceManage)

val Activity.llSettings: android.widget.LinearLayout get() = findViewById(R.id.llSettings)
val Fragment.llSettings: android.widget.LinearLayout get() = requireView().findViewById(R.id.llSettings)
val View.llSettings: android.widget.LinearLayout get() = findViewById(R.id.llSettings)

val Activity.llWatchParty: android.widget.LinearLayout get() = findViewById(R.id.llWatchParty)
val Fragment.llWatchParty: android.widget.LinearLayout get() = requireView().findViewById(R.id.llWatchParty)
val View.llWatchParty: android.widget.LinearLayout get() = findViewById(R.id.llWatchParty)

val Activity.ll_gift_card: android.widget.LinearLayout get() = findViewById(R.id.ll_gift_card)
val Fragment.ll_gift_card: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_gift_card)
val View.ll_gift_card: android.widget.LinearLayout get() = findViewById(R.id.ll_gift_card)

val Activity.ll_growth_entries: android.view.View get() = findViewById(R.id.ll_growth_entries)
val Fragment.ll_growth_entries: android.view.View get() = requireView().findViewById(R.id.ll_growth_entries)
val View.ll_growth_entries: android.view.View get() = findViewById(R.id.ll_growth_entries)

val Activity.ll_join_now: android.widget.LinearLayout get() = findViewById(R.id.ll_join_now)
val Fragment.ll_join_now: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_join_now)
val View.ll_join_now: android.widget.LinearLayout get() = findViewById(R.id.ll_join_now)

val Activity.ll_my_coins: android.widget.LinearLayout get() = findViewById(R.id.ll_my_coins)
val Fragment.ll_my_coins: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_my_coins)
val View.ll_my_coins: android.widget.LinearLayout get() = findViewById(R.id.ll_my_coins)

val Activity.ll_my_points: android.widget.LinearLayout get() = findViewById(R.id.ll_my_points)
val Fragment.ll_my_points: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_my_points)
val View.ll_my_points: android.widget.LinearLayout get() = findViewById(R.id.ll_my_points)

val Activity.membership_card: androidx.cardview.widget.CardView get() = findViewById(R.id.membership_card)
val Fragment.membership_card: androidx.cardview.widget.CardView get() = requireView().findViewById(R.id.membership_card)
val View.membership_card: androidx.cardview.widget.CardView get() = findViewById(R.id.membership_card)

val Activity.membership_card_content: android.widget.RelativeLayout get() = findViewById(R.id.membership_card_content)
val Fragment.membership_card_content: android.widget.RelativeLayout get() = requireView().findViewById(R.id.membership_card_content)
val View.membership_card_content: android.widget.RelativeLayout get() = findViewById(R.id.membership_card_content)

val Activity.rvPlayScore: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvPlayScore)
val Fragment.rvPlayScore: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rvPlayScore)
val View.rvPlayScore: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvPlayScore)

val Activity.tvLogin: android.widget.TextView get() = findViewById(R.id.tvLogin)
val Fragment.tvLogin: android.widget.TextView get() = requireView().findViewById(R.id.tvLogin)
val View.tvLogin: android.widget.TextView get() = findViewById(R.id.tvLogin)

val Activity.tv_gift_card_label: android.widget.TextView get() = findViewById(R.id.tv_gift_card_label)
val Fragment.tv_gift_card_label: android.widget.TextView get() = requireView().findViewById(R.id.tv_gift_card_label)
val View.tv_gift_card_label: android.widget.TextView get() = findViewById(R.id.tv_gift_card_label)

val Activity.tv_limited_offer: android.widget.TextView get() = findViewById(R.id.tv_limited_offer)
val Fragment.tv_limited_offer: android.widget.TextView get() = requireView().findViewById(R.id.tv_limited_offer)
val View.tv_limited_offer: android.widget.TextView get() = findViewById(R.id.tv_limited_offer)

val Activity.tv_member_expire_time: android.widget.TextView get() = findViewById(R.id.tv_member_expire_time)
val Fragment.tv_member_expire_time: android.widget.TextView get() = requireView().findViewById(R.id.tv_member_expire_time)
val View.tv_member_expire_time: android.widget.TextView get() = findViewById(R.id.tv_member_expire_time)

val Activity.tv_membership_subtitle: android.widget.TextView get() = findViewById(R.id.tv_membership_subtitle)
val Fragment.tv_membership_subtitle: android.widget.TextView get() = requireView().findViewById(R.id.tv_membership_subtitle)
val View.tv_membership_subtitle: android.widget.TextView get() = findViewById(R.id.tv_membership_subtitle)

val Activity.tv_membership_title: android.widget.TextView get() = findViewById(R.id.tv_membership_title)
val Fragment.tv_membership_title: android.widget.TextView get() = requireView().findViewById(R.id.tv_membership_title)
val View.tv_membership_title: android.widget.TextView get() = findViewById(R.id.tv_membership_title)

val Activity.tv_my_coins_label: android.widget.TextView get() = findViewById(R.id.tv_my_coins_label)
val Fragment.tv_my_coins_label: android.widget.TextView get() = requireView().findViewById(R.id.tv_my_coins_label)
val View.tv_my_coins_label: android.widget.TextView get() = findViewById(R.id.tv_my_coins_label)

val Activity.tv_my_points_label: android.widget.TextView get() = findViewById(R.id.tv_my_points_label)
val Fragment.tv_my_points_label: android.widget.TextView get() = requireView().findViewById(R.id.tv_my_points_label)
val View.tv_my_points_label: android.widget.TextView get() = findViewById(R.id.tv_my_points_label)

val Activity.tv_unread_count: android.widget.TextView get() = findViewById(R.id.tv_unread_count)
val Fragment.tv_unread_count: android.widget.TextView get() = requireView().findViewById(R.id.tv_unread_count)
val View.tv_unread_count: android.widget.TextView get() = findViewById(R.id.tv_unread_count)

val Activity.tv_user_name: android.widget.TextView get() = findViewById(R.id.tv_user_name)
val Fragment.tv_user_name: android.widget.TextView get() = requireView().findViewById(R.id.tv_user_name)
val View.tv_user_name: android.widget.TextView get() = findViewById(R.id.tv_user_name)

val Activity.tv_user_sign: android.widget.TextView get() = findViewById(R.id.tv_user_sign)
val Fragment.tv_user_sign: android.widget.TextView get() = requireView().findViewById(R.id.tv_user_sign)
val View.tv_user_sign: android.widget.TextView get() = findViewById(R.id.tv_user_sign)

val Activity.tv_user_tip: android.widget.TextView get() = findViewById(R.id.tv_user_tip)
val Fragment.tv_user_tip: android.widget.TextView get() = requireView().findViewById(R.id.tv_user_tip)
val View.tv_user_tip: android.widget.TextView get() = findViewById(R.id.tv_user_tip)
