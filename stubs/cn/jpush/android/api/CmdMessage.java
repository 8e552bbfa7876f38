// Plain stand-in for the JPush push SDK (cn.jpush.android), not the SDK's code: written from this
// app's calls. Push delivery itself is not rebuilt. The result of an SDK command; the app only
// logs it through toString().
package cn.jpush.android.api;

public class CmdMessage {

    public int cmd;

    public int errorCode;

    public String msg;

    @Override
    public String toString() {
        return "CmdMessage{cmd=" + cmd + ", errorCode=" + errorCode + ", msg='" + msg + "'}";
    }
}
