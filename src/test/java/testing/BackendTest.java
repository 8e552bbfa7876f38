package testing;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import api.VodApi;
import app.config.EndpointUrls;
import app.session.ServiceLocator;
import app.session.UserSession;
import backend.StandInBackend;
import cn.zentetra.vod.bean.LoginData;
import cn.zentetra.vod.utils.RemoteConfigManager;

/**
 * Base of the job tests: one stand-in backend for the JVM, the app pointed at it through its one
 * setting, and the base URL fetched by the app's own config manager before each test.
 */
public abstract class BackendTest {

    private static StandInBackend backend;

    protected static synchronized StandInBackend backend() {
        if (backend == null) {
            try {
                backend = StandInBackend.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(EndpointUrls.PROPERTY, backend.configUrl());
        }
        return backend;
    }

    @Before
    public void pointAppAtBackend() {
        System.setProperty(EndpointUrls.PROPERTY, backend().configUrl());
        RemoteConfigManager.getInstance(RuntimeEnvironment.getApplication())
                .fetchConfigSync(EndpointUrls.getConfigUrls()[0]);
    }

    /** The device is on Wi-Fi unless a test puts it on mobile data. */
    @Before
    public void onWifi() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The device's active network goes over the transport (NetworkCapabilities.TRANSPORT_WIFI or TRANSPORT_CELLULAR). */
    protected static void network(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Signs in through the app's own login call and keeps the tokens as LoginActivity does. */
    protected static LoginData signIn(String username, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        LoginData data = ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .loginByPassword(body).blockingFirst().getData();
        UserSession.INSTANCE.saveTokens(data.getAccessTokenValue(), data.getRefreshTokenValue());
        return data;
    }
}
