/*
 * Logging callbacks for JPush result codes. Each class implements ResultCallback, treats 0 as
 * success and logs any other code as an error with the code appended. PushSwitchCallback also
 * keeps whether push was being turned on or off, which picks the wording of its log lines.
 */
package cn.zentetra.vod.jpush;

import android.util.Log;

public class JPushUPSCallbacks {

    public static final String TAG = "JPushUPSCallback";

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    /**
     * 用户注册状态回调
     */
    public static class RegisterCallback implements ResultCallback {
        @Override
        public void onResult(int resultCode) {
            if (resultCode == 0) {
                Log.i(TAG, "极光推送注册成功");
            } else {
                Log.e(TAG, "极光推送注册失败，错误码：" + resultCode);
            }
        }
    }

    /**
     * 用户反注册状态回调
     */
    public static class UnregisterCallback implements ResultCallback {
        @Override
        public void onResult(int resultCode) {
            if (resultCode == 0) {
                Log.i(TAG, "极光推送反注册成功");
            } else {
                Log.e(TAG, "极光推送反注册失败，错误码：" + resultCode);
            }
        }
    }

    /**
     * 开/关推送状态回调
     */
    public static class PushSwitchCallback implements ResultCallback {
        /**
         * Fixed at construction; it selects "开启" (on) or "关闭" (off) in both the success and the
         * failure log line.
         */
        public final boolean turnOn;

        public PushSwitchCallback(boolean turnOn) {
            this.turnOn = turnOn;
        }

        @Override
        public void onResult(int resultCode) {
            if (resultCode == 0) {
                Log.i(TAG, "极光推送" + (turnOn ? "开启" : "关闭") + "成功");
            } else {
                Log.e(TAG, "极光推送" + (turnOn ? "开启" : "关闭") + "失败，错误码：" + resultCode);
            }
        }
    }
}
