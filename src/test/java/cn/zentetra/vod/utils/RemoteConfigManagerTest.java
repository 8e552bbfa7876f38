/*
 * Starts its own backend for the class, points the endpoint property at that backend's config URL,
 * and checks that one synchronous config fetch sets the API base URL to the backend's base plus
 * "/api/".
 */
package cn.zentetra.vod.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiConfig;
import app.config.EndpointUrls;
import backend.StandInBackend;

/** The start's first step: the app's config code asks the stand-in backend for the API base URL. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    private static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StandInBackend.start();
        // Set before any test so EndpointUrls.getConfigUrls() yields this backend's config URL.
        System.setProperty(EndpointUrls.PROPERTY, backend.configUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Cleared after stopping so no later code reads the URL of a stopped backend.
        System.clearProperty(EndpointUrls.PROPERTY);
    }

    @Test
    public void baseUrlComesFromTheConfigAnswer() {
        RemoteConfigManager manager = RemoteConfigManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.fetchConfigSync(EndpointUrls.getConfigUrls()[0]));
        assertEquals(backend.baseUrl() + "/api/", ApiConfig.getBaseUrl());
    }
}
