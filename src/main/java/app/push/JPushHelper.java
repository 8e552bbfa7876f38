/*
 * Routes a push notification's JSON extras to a matching screen, and wraps JPush alias, tag and
 * registration-id handling. handleExtras parses the extras once and first tries the business-id
 * shortcuts (feedbackId, wantSeeId, a bare message_id). Only then does it dispatch on the numeric
 * type read by parseType. Each open helper starts its activity with NEW_TASK|CLEAR_TOP, and a
 * missing or non-positive id falls back to openMainActivity, which launches the app's launcher
 * activity. saveRegistrationId writes the registration id to the private "jpush_prefs" file, and
 * getRegistrationId reads it back.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.zentetra.vod.ui.browser.BrowserActivity;
import cn.zentetra.vod.ui.customer.CustomerServiceActivity;
import cn.zentetra.vod.ui.feedback.FeedbackDetailActivity;
import cn.zentetra.vod.ui.guestbook.GuestbookDetailActivity;
import cn.zentetra.vod.ui.notice.MessageCenterActivity;
import cn.zentetra.vod.ui.notice.MessageDetailActivity;
import cn.zentetra.vod.ui.play.CommentDetailActivity;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;
import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送辅助类，提供别名、标签设置以及通知跳转处理。
 */
public class JPushHelper {

    public static final String TAG = "JPushHelper";

    /**
     * 清除所有的 tag。
     */
    public static void clearTags(Context context) {
        // The integer is the JPush sequence number reported back in this operation's callback; 4
        // keeps it apart from alias set (1), alias delete (2) and tag set (3) in this class.
        JPushInterface.cleanTags(context, 4);
    }

    /**
     * 解绑别名。
     */
    public static void clearAlias(Context context) {
        // Sequence number 2 identifies this alias deletion in the JPush result callback.
        JPushInterface.deleteAlias(context, 2);
    }

    /**
     * 获取保存的注册 ID。
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE);
        // Returns an empty string rather than null when saveRegistrationId has never run on this
        // install.
        return pref.getString("registration_id", "");
    }

    /**
     * 解析通知的 extras 参数并处理跳转。
     * 统一使用 JSONObject 解析后根据业务字段与 type 判断跳转。
     */
    public static void handleExtras(Context context, String extrasString) {
        // Null or empty extras cannot be routed, so the user lands on the main screen instead.
        if (TextUtils.isEmpty(extrasString)) {
            Log.e(TAG, "通知extras为空，默认打开主界面");
            openMainActivity(context);
            return;
        }

        try {
            Log.d(TAG, "通知extras完整内容: " + extrasString);

            // Malformed JSON throws JSONException here; the catch at the end of the method also
            // opens the main screen.
            JSONObject json = new JSONObject(extrasString);
            // parseType accepts numbers or numeric strings and yields 0 when the key is absent or
            // unparseable, which sends the switch below to its default branch.
            int type = parseType(json);
            Log.d(TAG, "解析通知type: " + type);

            // 1) 工单反馈
            int feedbackId = json.optInt("feedbackId", 0);
            // Business ids are checked before type and take precedence over it: for example
            // {"type":2,"feedbackId":9} opens feedback 9, not the player. Only positive ids
            // qualify, since optInt yields the 0 fallback when the key is absent.
            if (feedbackId > 0) {
                FeedbackDetailActivity.launch(context, feedbackId);
                return;
            }

            // 2) 求片留言
            int wantSeeId = json.optInt("wantSeeId", 0);
            if (wantSeeId > 0) {
                GuestbookDetailActivity.launch(context, wantSeeId);
                return;
            }

            // 3) 后端 message_id 通知
            if (json.has("message_id")
                    && !json.has("url")
                    && !json.has("video_id")
                    && !json.has("topic_id")
                    && type != 7) {
                // A message_id with no url, video_id or topic_id opens the message center tab for
                // its type, unless type is 7. This runs before the comment checks, so
                // {"type":5,"message_id":3} opens tab 3 rather than a comment.
                openMessageCenterByType(context, type);
                return;
            }

            // 点赞/回复通知需先校验评论参数
            boolean interactionNotification = (type == 5 || type == 6);

            // 0 marks a missing id, and -1 marks "no parent comment"; only a positive parent id is
            // ever forwarded to the comment screen.
            int vodId = 0;
            int commentId = 0;
            int parentCommentId = -1;

            if (interactionNotification) {
                // Ids may arrive as JSON strings or numbers, so each is tested with instanceof
                // before choosing parseInt or getInt. A non-numeric string throws, is caught
                // below, and stops the remaining fields from being read. For example, a bad vod_id
                // leaves commentId at 0 and sends the user to the main screen.
                try {
                    // 解析 vod_id（兼容字符串和数字）
                    if (json.has("vod_id")) {
                        Object vodIdObj = json.get("vod_id");
                        if (vodIdObj instanceof String) {
                            vodId = Integer.parseInt(json.getString("vod_id"));
                        } else {
                            vodId = json.getInt("vod_id");
                        }
                    }

                    // 解析 comment_id（兼容字符串和数字）
                    if (json.has("comment_id")) {
                        Object commentIdObj = json.get("comment_id");
                        if (commentIdObj instanceof String) {
                            commentId = Integer.parseInt(json.getString("comment_id"));
                        } else {
                            commentId = json.getInt("comment_id");
                        }
                    }

                    // 解析 parent_comment_id（兼容字符串和数字）
                    if (json.has("parent_comment_id")) {
                        Object parentCommentIdObj = json.get("parent_comment_id");
                        if (parentCommentIdObj instanceof String) {
                            parentCommentId = Integer.parseInt(json.getString("parent_comment_id"));
                        } else {
                            parentCommentId = json.getInt("parent_comment_id");
                        }
                    }
                } catch (Exception parseException) {
                    Log.e(TAG, "解析点赞/回复通知参数失败", parseException);
                }

                // Only the comment id is required at this gate; a missing vod_id is rejected
                // later, inside the type 5/6 branch of the switch.
                if (commentId <= 0) {
                    Log.e(TAG, "无效的评论ID: " + commentId);
                    openMainActivity(context);
                    return;
                }

                Log.d(TAG, "点赞/回复通知参数：vodId=" + vodId + ", commentId=" + commentId + ", parentCommentId=" + parentCommentId);
            }

            // The type selects the target screen, and each open helper rechecks its own id,
            // falling back to the main screen when that id is not positive.
            switch (type) {
                case 1:
                    String url = json.optString("url", "");
                    openBrowser(context, url);
                    break;
                case 2:
                    int videoId = json.optInt("video_id", 0);
                    openPlay(context, videoId);
                    break;
                case 3:
                    int topicId = json.optInt("topic_id", 0);
                    openTopicDetail(context, topicId);
                    break;
                case 4:
                    // The tab comes from message_type, not from type; when message_type is absent
                    // it defaults to 4, which openMessageCenterByType maps to tab 2.
                    int messageType = json.optInt("message_type", 4);
                    openMessageCenterByType(context, messageType);
                    break;
                case 5:
                case 6:
                    // 重新解析评论参数后打开评论详情
                    try {
                        // The ids are parsed again from the same JSON, and both vod and comment id
                        // must be positive. For example, vod_id "12" with comment_id 34 opens
                        // comment 34 of video 12, while vod_id missing with comment_id 34 opens
                        // the main screen.
                        int likeVodId = 0;
                        if (json.has("vod_id")) {
                            if (json.get("vod_id") instanceof String) {
                                likeVodId = Integer.parseInt(json.getString("vod_id"));
                            } else {
                                likeVodId = json.getInt("vod_id");
                            }
                        }
                        int likeCommentId = 0;
                        if (json.has("comment_id")) {
                            if (json.get("comment_id") instanceof String) {
                                likeCommentId = Integer.parseInt(json.getString("comment_id"));
                            } else {
                                likeCommentId = json.getInt("comment_id");
                            }
                        }
                        int likeParentCommentId = -1;
                        if (json.has("parent_comment_id")) {
                            if (json.get("parent_comment_id") instanceof String) {
                                likeParentCommentId = Integer.parseInt(json.getString("parent_comment_id"));
                            } else {
                                likeParentCommentId = json.getInt("parent_comment_id");
                            }
                        }
                        if (likeVodId > 0 && likeCommentId > 0) {
                            openCommentDetail(context, likeVodId, likeCommentId, likeParentCommentId);
                        } else {
                            Log.e(TAG, "无效的参数：vodId=" + likeVodId + ", commentId=" + likeCommentId);
                            openMainActivity(context);
                        }
                    } catch (Exception parseException) {
                        Log.e(TAG, "解析点赞/回复通知参数失败", parseException);
                        openMainActivity(context);
                    }
                    break;
                case 7:
                    // Customer service is launched inline here, without the try/catch fallback
                    // that openCustomerService adds.
                    Intent serviceIntent = new Intent(context, CustomerServiceActivity.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(serviceIntent);
                    break;
                default:
                    openMainActivity(context);
                    break;
            }
        } catch (JSONException exception) {
            // Only JSON parsing errors are handled at this level; they end on the main screen just
            // like empty extras.
            Log.e(TAG, "解析通知extras失败", exception);
            openMainActivity(context);
        }
    }


    /**
     * 打开浏览器页面
     */
    public static void openBrowser(Context context, String url) {
        // An empty url leaves the browser nothing to load, so the main screen opens instead.
        if (TextUtils.isEmpty(url)) {
            openMainActivity(context);
            return;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        // NEW_TASK lets this start from a non-activity context; CLEAR_TOP finishes any activities
        // above an existing browser instance in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 打开评论详情页面
     */
    public static void openCommentDetail(Context context, int vodId, int commentId, int parentCommentId) {
        if (vodId > 0 && commentId > 0) {
            try {
                Intent intent = new Intent(context, CommentDetailActivity.class);
                intent.putExtra("vod_id", vodId);
                intent.putExtra("highlight_comment_id", commentId);
                // A parent id of 0 or -1 is left out entirely, so the receiving screen sees no
                // parent_comment_id extra at all.
                if (parentCommentId > 0) {
                    intent.putExtra("parent_comment_id", parentCommentId);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "打开评论详情失败", e);
                openMainActivity(context);
            }
        } else {
            openMainActivity(context);
        }
    }

    /**
     * 打开客服页面
     */
    public static void openCustomerService(Context context) {
        try {
            Intent intent = new Intent(context, CustomerServiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开客服页面失败", e);
            openMainActivity(context);
        }
    }

    /**
     * 打开消息中心页面
     */
    public static void openMessageCenter(Context context) {
        try {
            Intent intent = new Intent(context, MessageCenterActivity.class);
            // Tab 1 is the same tab that openMessageCenterByType chooses for type 2 and for
            // unknown types.
            intent.putExtra("selected_tab", 1);
            // With CLEAR_TOP plus SINGLE_TOP, a message center already on top of its task receives
            // this intent through onNewIntent instead of being recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("cn.zentetra.vod.ACTION_OPEN_NOTICE_TAB");
            context.startActivity(intent);
            Log.d(TAG, "成功启动消息中心（默认选中点赞标签）");
        } catch (Exception e) {
            Log.e(TAG, "打开消息中心失败", e);
            openMainActivity(context);
        }
    }

    /**
     * 根据API的type值打开消息中心并选中对应标签
     * @param apiType API返回的type值
     */
    public static void openMessageCenterByType(Context context, int apiType) {
        // Mapping by example: API type 1 gives tab 4, 2 gives 1, 4 gives 2, 5 gives 3. Every other
        // value, including 3, 6 and 7, falls back to tab 1.
        int targetTab = 1; // 默认选中点赞标签

        // 根据type映射到对应的标签
        switch (apiType) {
            case 1:
                targetTab = 4;
                break;
            case 2:
                targetTab = 1;
                break;
            case 4:
                targetTab = 2;
                break;
            case 5:
                targetTab = 3;
                break;
            default:
                targetTab = 1;
                break;
        }

        try {
            Intent intent = new Intent(context, MessageCenterActivity.class);
            intent.putExtra("selected_tab", targetTab);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("cn.zentetra.vod.ACTION_OPEN_NOTICE_TAB");
            context.startActivity(intent);
            Log.d(TAG, "根据API消息类型 " + apiType + " 打开消息中心选项卡: " + targetTab);
        } catch (Exception e) {
            Log.e(TAG, "根据API类型打开消息中心失败", e);
            openMainActivity(context);
        }
    }

    /**
     * 打开消息详情页面
     */
    public static void openMessageDetail(Context context, String messageId) {
        // Without an id the detail screen has nothing to show, so the main screen opens instead.
        if (TextUtils.isEmpty(messageId)) {
            openMainActivity(context);
            return;
        }
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("id", messageId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 打开专题详情页面
     */
    public static void openTopicDetail(Context context, int topicId) {
        if (topicId > 0) {
            Intent intent = new Intent(context, TopicDetailActivity.class);
            // The topic id travels as a String extra under the key "topicid", not as an int.
            intent.putExtra("topicid", String.valueOf(topicId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            openMainActivity(context);
        }
    }

    /**
     * 打开播放页面
     */
    public static void openPlay(Context context, int videoId) {
        if (videoId > 0) {
            Intent intent = new Intent(context, PlayActivity.class);
            intent.putExtra("vodId", videoId);
            // The play screen receives the video id as an int under "vodId", with showProgress set
            // to true.
            intent.putExtra("showProgress", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            openMainActivity(context);
        }
    }

    /**
     * 打开主界面
     */
    public static void openMainActivity(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; in
        // that case nothing opens and the call returns silently.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * 获取type值
     */
    public static int parseType(JSONObject json) {
        // A null object or missing key yields 0, the same result as an unparseable value.
        if (json == null || !json.has("type")) return 0;
        try {
            Object raw = json.get("type");
            // An Integer is returned as is; other Number types are truncated by intValue, so 2.9
            // becomes 2.
            if (raw instanceof Integer) return (Integer) raw;
            if (raw instanceof Number) return ((Number) raw).intValue();
            if (raw instanceof String) {
                // Strings are trimmed, so " 5 " parses as 5; a non-numeric string throws, is
                // logged, and yields 0, as do other value types such as booleans.
                String s = ((String) raw).trim();
                if (s.isEmpty()) return 0;
                return Integer.parseInt(s);
            }
        } catch (Exception e) {
            Log.w("JPushHelper", "parseTypeInt 失败", e);
        }
        return 0;
    }

    /**
     * 保存注册ID到 SharedPreferences
     */
    public static void saveRegistrationId(Context context, String registrationId) {
        SharedPreferences pref = context.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("registration_id", registrationId);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getRegistrationId call right after already sees the new value.
        editor.apply();
    }

    /**
     * 绑定别名。
     */
    public static void bindAlias(Context context, String alias) {
        // A null or empty alias is ignored; sequence number 1 identifies the set-alias callback.
        if (!TextUtils.isEmpty(alias)) {
            JPushInterface.setAlias(context, 1, alias);
        }
    }

    /**
     * 绑定若干 tag。
     */
    public static void bindTags(Context context, String... tags) {
        if (tags != null && tags.length > 0) {
            // The HashSet collapses duplicates, so ("vip", "vip", "cn") sends two tags; null or
            // zero arguments send nothing.
            JPushInterface.setTags(context, 3, new HashSet<>(Arrays.asList(tags)));
        }
    }
}
