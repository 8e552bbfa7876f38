/*
 * Checks that the bootstrap answer, fetched over Retrofit from the test backend and passed to
 * ConfigStore.saveBootstrap, fills the app's start state: the start bean, hot search items, the
 * maintenance flag and the stored nav config. Each test fetches anew, so the backend's maintenance
 * flag decides what gets saved.
 */
package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.StartupApi;
import app.session.ServiceLocator;
import testing.BackendTest;
import cn.zentetra.vod.App;
import cn.zentetra.vod.bean.AppBootstrapBean;

/** The start path: base URL from the config answer, bootstrap through Retrofit, saved and applied. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTest extends BackendTest {

    private static AppBootstrapBean fetchBootstrap() {
        StartupApi api = ServiceLocator.INSTANCE.createJsonService(StartupApi.class);
        // Blocks for the first emission and unwraps the envelope's data, asking with version "1.0"
        // and platform "android".
        return api.getAppBootstrap("1.0", "android").blockingFirst().getData();
    }

    @Test
    public void bootstrapIsSavedForTheStart() {
        ConfigStore.saveBootstrap(fetchBootstrap());
        assertNotNull(App.startBean);
        assertFalse(App.searchHotItems.isEmpty());
        assertFalse(StartSettings.isMaintenance());
        assertFalse(ConfigStore.getString("nav").isEmpty());
    }

    @Test
    public void maintenanceReportedByTheBackendIsApplied() {
        backend().setMaintenance(true);
        try {
            ConfigStore.saveBootstrap(fetchBootstrap());
            assertTrue(StartSettings.isMaintenance());
        } finally {
            // Reset in finally so that later tests on the shared backend see maintenance off, even
            // when the assertion fails.
            backend().setMaintenance(false);
        }
    }
}
