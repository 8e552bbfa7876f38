package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.DanmakuApi;
import app.session.ServiceLocator;
import cn.zentetra.av.R;
import cn.zentetra.vod.bean.UgcDanmakuDto;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class PlayDanmakuTest extends BackendTest {

    @Test
    public void sentDanmakuIsHeldByTheBackend() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(106);
        activity.findViewById(R.id.tv_av_danmaku_send).performClick();
        Ui.await(() -> activity.getSupportFragmentManager().findFragmentByTag("danmaku_input") != null);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("danmaku_input");
        ((EditText) input.requireView().findViewById(R.id.et_danmaku)).setText("小龙冲呀");
        input.requireView().findViewById(R.id.btn_send_danmaku).performClick();
        Ui.await(() -> held(106, "小龙冲呀"));
        assertTrue(held(106, "小龙冲呀"));
    }

    private static boolean held(int vodId, String text) {
        for (UgcDanmakuDto d : ServiceLocator.INSTANCE.createJsonService(DanmakuApi.class)
                .getDanmakuList(vodId, 1000).blockingFirst().getData().getList()) {
            if (text.equals(d.getContent())) return true;
        }
        return false;
    }
}
