/*
 * Queues push messages that arrive while the app is in front and shows them one at a time as a
 * popup at the top of the current activity. enqueueMessage adds to pendingMessages and calls
 * showNext, which takes the head under the list's lock, sets isShowing and posts showMessage to
 * the main looper. Closing the popup, tapping it or the 5-second timeout clears the flag and calls
 * showNext again. The queue and the set of already shown ids are kept in SharedPreferences, so
 * queued messages come back and shown ids stay skipped after a restart. A tap goes to a listener
 * if one is set; otherwise the extras JSON picks a screen to open.
 */
package cn.zentetra.vod.jpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.browser.BrowserActivity;
import cn.zentetra.vod.ui.notice.MessageDetailActivity;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageManager {

    public static final String TAG = "InAppMessageManager";

    public static final String PREFS_NAME = "in_app_message_prefs";

    public static final String KEY_DISPLAYED_MESSAGES = "displayed_messages";

    public static final String KEY_MESSAGE_CACHE = "message_cache";

    /**
     * Read without a lock on the fast path of getInstance; volatile makes a fully built instance
     * visible to other threads.
     */
    public static volatile InAppMessageManager instance;

    /**
     * This is always the application context, so an activity passed to getInstance is not kept
     * alive by the singleton. It is also why each startActivity below needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public final Context context;

    public final SharedPreferences prefs;

    /**
     * Ids of messages already shown; enqueueMessage and restoreCache drop any message whose id is
     * in this set. It is held in memory and written back whole by markDisplayed.
     */
    public final Set<String> displayedIds;

    /**
     * FIFO queue of messages waiting to show. The list is also the lock for every change to itself
     * and for the saveCache calls made while it changes.
     */
    public final List<InAppMessage> pendingMessages = new ArrayList<>();

    /**
     * True from the moment showNext dequeues a message until the popup is dismissed or showing
     * fails. It is volatile because showNext reads it outside the lock.
     */
    public volatile boolean isShowing = false;

    /**
     * All popup work, delayed retries and timeouts run on the main thread through this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public OnMessageClickListener listener;

    private InAppMessageManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified. restoreCache,
        // called next, relies on this set already being filled.
        this.displayedIds = new HashSet<>(prefs.getStringSet(KEY_DISPLAYED_MESSAGES, new HashSet<>()));

        // 恢复缓存消息
        restoreCache();
    }

    public static InAppMessageManager getInstance(Context context) {
        // Double-checked locking: the unlocked check skips synchronization once the instance
        // exists, and the locked check stops two threads from each constructing one.
        if (instance == null) {
            synchronized (InAppMessageManager.class) {
                if (instance == null) {
                    instance = new InAppMessageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 加入消息队列并尝试显示
     */
    public void enqueueMessage(String id, String title, String content, String extras) {
        // A message without an id gets one from the clock, "msg_" followed by the current epoch
        // milliseconds, so it never matches an id already shown.
        if (TextUtils.isEmpty(id)) {
            id = "msg_" + System.currentTimeMillis();
        }

        if (displayedIds.contains(id)) {
            Log.d(TAG, "消息已经显示过，不再显示：" + id);
            return;
        }

        // The id goes into the first constructor slot, which InAppMessage stores as title, and the
        // given title lands in title2. markDisplayed and restoreCache both key on that title
        // field.
        InAppMessage message = new InAppMessage(id, title, content, extras);

        synchronized (pendingMessages) {
            // Saved under the lock so the persisted cache always matches the list it was built
            // from.
            pendingMessages.add(message);
            // 缓存到本地
            saveCache();
        }
        // Called outside the lock. If a popup is already up this returns at once, and the message
        // waits for the next dismissal.
        showNext();
    }

    /**
     * 显示下一条消息
     */
    public void showNext() {
        // Checked outside the lock, then again under it, where the flag is set before posting.
        if (isShowing) {
            return;
        }

        synchronized (pendingMessages) {
            if (isShowing || pendingMessages.isEmpty()) {
                return;
            }
            isShowing = true;

            // Removed before showing, and the cache rewritten, so a message on screen is no longer
            // in the persisted queue. showMessage puts it back at the head if it cannot show it.
            InAppMessage message = pendingMessages.get(0);
            pendingMessages.remove(0);
            // 更新缓存
            saveCache();

            // showMessage builds a popup and views, so it is posted to the main looper. This lets
            // enqueueMessage be called from any thread.
            handler.post(() -> showMessage(message));
        }
    }

    /**
     * 显示消息
     */
    private void showMessage(InAppMessage message) {
        // Main-thread entry point, reached only through the handler post in showNext.
        isShowing = true;

        try {
            Activity activity = getForegroundActivity();
            // Example: if a message is dequeued while no activity is on top, it goes back to index
            // 0, the flag is cleared, and showNext runs 3000 ms later. This repeats every 3
            // seconds until an activity is found or the queue has been cleared.
            if (activity == null) {
                Log.d(TAG, "当前没有Activity在前台，稍后再显示消息");
                // 重新加入队列，稍后再试
                synchronized (pendingMessages) {
                    pendingMessages.add(0, message);
                    saveCache();
                }
                isShowing = false;
                // 3秒后再次尝试显示
                handler.postDelayed(this::showNext, 3000);
                return;
            }

            // The id is recorded as shown only after this call, so a message that never found an
            // activity is still eligible to show.
            showToast(activity, message);

            // 标记为已显示
            markDisplayed(message.title);

        } catch (Exception e) {
            Log.e(TAG, "显示应用内消息失败", e);
            isShowing = false;
        }
    }

    /**
     * 显示Toast消息
     */
    public final void showToast(Activity activity, InAppMessage message) {
        try {
            // A popup over the activity, not a Toast: a Toast's window takes no touches, and the
            // layout has close and tap targets.
            PopupWindow toast = new PopupWindow(activity);

            // 创建自定义View
            View view = LayoutInflater.from(activity).inflate(R.layout.toast_in_app_message, null);

            TextView tvTitle = view.findViewById(R.id.toast_title);
            TextView tvMessage = view.findViewById(R.id.toast_message);
            ImageView ivClose = view.findViewById(R.id.toast_close);

            // title2 holds the visible title (see enqueueMessage); content is the body text.
            tvTitle.setText(message.title2);
            tvMessage.setText(message.content);

            // 设置关闭按钮点击事件
            ivClose.setOnClickListener(v -> dismissToast(toast, v));

            // 设置点击事件
            view.setOnClickListener(v -> onToastClicked(toast, message, v));

            toast.setContentView(view);
            // Anchored to the activity's decor view at the top, 100 pixels down from the top edge.
            toast.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 100);

            // 5秒后自动消失
            handler.postDelayed(() -> {
                onToastTimeout(toast);
            }, 5000);

        } catch (Exception e) {
            Log.e(TAG, "显示应用内消息失败", e);
            isShowing = false;
        }
    }

    /**
     * Toast点击
     */
    private void onToastClicked(PopupWindow toast, InAppMessage message, View v) {
        // Dismissed before routing so the popup is gone by the time the new screen starts.
        toast.dismiss();
        isShowing = false;

        // A registered listener replaces the built-in routing entirely; handleMessageClick is not
        // called when one is set.
        if (listener != null) {
            listener.onMessageClick(message);
        } else {
            handleMessageClick(message);
        }

        showNext();
    }

    /**
     * Toast 关闭按钮点击
     */
    private void dismissToast(PopupWindow toast, View v) {
        toast.dismiss();
        isShowing = false;
        showNext();
    }

    /**
     * Toast超时自动消失
     */
    private void onToastTimeout(PopupWindow toast) {
        toast.dismiss();
        isShowing = false;
        showNext();
    }

    /**
     * 处理消息点击
     */
    public final void handleMessageClick(InAppMessage message) {
        try {
            // With empty or null extras, a tap only dismisses the popup. Extras that are not JSON
            // throw in the JSONObject constructor, and the catch below logs them.
            if (!TextUtils.isEmpty(message.extras)) {
                JSONObject json = new JSONObject(message.extras);
                // Routing key; a missing or non-numeric type reads as 0 and falls to the default
                // case. Example: {"type":2,"video_id":15} opens PlayActivity with vodId 15 and
                // showProgress true, while {"type":2} opens nothing because video_id defaults to
                // 0.
                int type = json.optInt("type", 0);
                Intent intent;
                switch (type) {
                    case 1: // 打开URL
                        String url = json.optString("url", "");
                        if (!TextUtils.isEmpty(url)) {
                            intent = new Intent(context, BrowserActivity.class);
                            intent.putExtra("url", url);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;

                    case 2: // 打开指定视频
                        int videoId = json.optInt("video_id", 0);
                        if (videoId > 0) {
                            intent = new Intent(context, PlayActivity.class);
                            intent.putExtra("vodId", videoId);
                            intent.putExtra("showProgress", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;

                    case 3: //话题
                        int topicId = json.optInt("topic_id", 0);
                        if (topicId > 0) {
                            intent = new Intent(context, TopicDetailActivity.class);
                            intent.putExtra("topic_id", topicId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    case 4://消息
                        String msgId = json.optString("msg_id", "");
                        if (!TextUtils.isEmpty(msgId)) {
                            intent = new Intent(context, MessageDetailActivity.class);
                            intent.putExtra("id", msgId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    default: // 默认行为：打开应用首页
                        // Any type other than 1 to 4 relaunches the app's launcher activity.
                        // getLaunchIntentForPackage can return null, and then nothing starts.
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        if (launchIntent != null) {
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理消息点击失败", e);
        }
    }

    /**
     * 标记消息已显示
     */
    public final void markDisplayed(String id) {
        // Callers pass the message's title field, which holds its id.
        displayedIds.add(id);
        // 存入副本，否则对同一集合的修改不会被写入
        prefs.edit().putStringSet(KEY_DISPLAYED_MESSAGES, new HashSet<>(displayedIds)).apply();
    }

    /**
     * 保存消息缓存
     */
    public final void saveCache() {
        try {
            // Rebuilt from the whole list on every call, so the stored set mirrors the current
            // queue. Messages whose toJson returned an empty string are left out.
            Set<String> cache = new HashSet<>();
            for (InAppMessage message : pendingMessages) {
                String json = message.toJson();
                if (!TextUtils.isEmpty(json)) {
                    cache.add(json);
                }
            }
            // Because it is a string set, the stored form keeps no order and merges messages with
            // identical JSON. restoreCache gets them back in the set's iteration order.
            prefs.edit().putStringSet(KEY_MESSAGE_CACHE, cache).apply();
        } catch (Exception e) {
            Log.e(TAG, "缓存消息失败", e);
        }
    }

    /**
     * 恢复缓存的消息
     */
    public final void restoreCache() {
        try {
            // Runs from the constructor, before the instance is published, and touches
            // pendingMessages without the lock.
            Set<String> cache = prefs.getStringSet(KEY_MESSAGE_CACHE, new HashSet<>());
            for (String json : cache) {
                InAppMessage message = InAppMessage.fromJson(json);
                // Entries that fail to parse come back as null and are skipped, as are entries
                // whose id is already in displayedIds.
                if (message != null && !displayedIds.contains(message.title)) {
                    pendingMessages.add(message);
                }
            }
            Log.d(TAG, "从缓存中恢复了" + pendingMessages.size() + "条消息");
        } catch (Exception e) {
            Log.e(TAG, "恢复缓存消息失败", e);
        }
    }

    /**
     * 清空待显示队列
     */
    public void clearPending() {
        synchronized (pendingMessages) {
            pendingMessages.clear();
            saveCache();
        }
    }

    /**
     * 获取待显示消息数量
     */
    public int getPendingCount() {
        synchronized (pendingMessages) {
            return pendingMessages.size();
        }
    }

    /**
     * 获取待显示消息列表
     */
    public List<InAppMessage> getPendingMessages() {
        synchronized (pendingMessages) {
            // A snapshot copy; callers can change it without affecting the queue.
            return new ArrayList<>(pendingMessages);
        }
    }

    public void setListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前前台Activity
     */
    public final Activity getForegroundActivity() {
        // Asks the utilcode library's ActivityUtils for the topmost activity; showMessage treats a
        // null result as no activity and retries later.
        return com.blankj.utilcode.util.ActivityUtils.getTopActivity();
    }

    /**
     * 应用内消息数据类
     */
    public static class InAppMessage {
        public String title;
        public String title2;
        public String content;
        public String extras;
        public long timestamp;

        public InAppMessage(String title, String title2, String content, String extras) {
            this.title = title;
            this.title2 = title2;
            this.content = content;
            this.extras = extras;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * 从 JSON 字符串创建消息
         */
        public static InAppMessage fromJson(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Reads back the key names that toJson writes, "id" into title and "title" into
                // title2. A missing id, title or content throws, so null is returned; extras
                // defaults to "".
                InAppMessage message = new InAppMessage(
                        jsonObject.getString("id"),
                        jsonObject.getString("title"),
                        jsonObject.getString("content"),
                        jsonObject.optString("extras", "")
                );
                // Keeps the original creation time; the restore time is used only if the key is
                // absent.
                message.timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis());
                return message;
            } catch (JSONException e) {
                Log.e(TAG, "从JSON字符串创建消息失败", e);
                return null;
            }
        }

        /**
         * 将消息转换为 JSON 字符串
         */
        public String toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                // These keys must match the ones fromJson reads. A null extras drops its key,
                // because JSONObject.put removes the mapping for a null value, so it is restored
                // as "".
                jsonObject.put("id", title);
                jsonObject.put("title", title2);
                jsonObject.put("content", content);
                jsonObject.put("extras", extras);
                jsonObject.put("timestamp", timestamp);
                return jsonObject.toString();
            } catch (JSONException e) {
                Log.e(TAG, "将消息转为JSON字符串失败", e);
                return "";
            }
        }
    }

    /**
     * 消息点击监听器
     */
    public interface OnMessageClickListener {
        /**
         * Set through setListener; when present, it receives every tapped message instead of
         * handleMessageClick.
         */
        void onMessageClick(InAppMessage message);
    }
}
