package testing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.bean.LoginData;

/** A fresh account per test (registered through the app's own call), for jobs whose state is per user and once-only. */
public final class NewUser {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private NewUser() {
    }

    /** Registers username prefix_N with password pass1234, keeps the tokens as the app does, returns the name. */
    public static String signUp(String prefix) {
        UserSession.INSTANCE.logout(); // the last account's session and cached profile end first
        String username = prefix + "_" + System.nanoTime() % 100000 + "_" + SEQ.incrementAndGet();
        Map<String, Object> body = new HashMap<>();
        body.put("accountType", "username");
        body.put("username", username);
        body.put("password", "pass1234");
        LoginData data = ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .registerByPassword(body).blockingFirst().getData();
        UserSession.INSTANCE.saveTokens(data.getAccessTokenValue(), data.getRefreshTokenValue());
        return username;
    }
}
