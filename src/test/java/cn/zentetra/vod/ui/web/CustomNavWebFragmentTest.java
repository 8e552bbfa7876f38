/*
 * Adds a "webview" entry to the backend's bottom-nav config, re-stores the app's bootstrap, and
 * checks that tapping the new tab makes the web fragment load the entry's URL, both as the
 * fragment records it and as the shadow WebView saw it. The backend's nav is put back in finally
 * because one backend serves every BackendTest in the JVM.
 */
package cn.zentetra.vod.ui.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.StartupApi;
import app.config.ConfigStore;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import testing.Ui;
import testing.BackendTest;

/**
 * A "webview" item in the config's bottom nav becomes a web tab that loads its URL
 * (WebView pages do not render under Robolectric: checked up to the URL loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomNavWebFragmentTest extends BackendTest {

    /**
     * Fetches the bootstrap through the app's own startup API and stores it, so ConfigStore
     * mirrors the backend's current config.
     */
    private static void saveBootstrap() {
        ConfigStore.saveBootstrap(ServiceLocator.INSTANCE.createJsonService(StartupApi.class)
                .getAppBootstrap("1.0", "android").blockingFirst().getData());
    }

    @Test
    public void webTabLoadsConfiguredUrl() {
        // Needed first so ConfigStore holds a nav config to copy.
        saveBootstrap();
        JsonObject original = JsonParser.parseString(ConfigStore.getConfig("nav")).getAsJsonObject();
        // Editing a deep copy leaves original intact for the restore in finally.
        JsonObject nav = original.deepCopy();
        String url = backend().baseUrl() + "/static/terms/maintenance_notice.html";
        JsonObject web = new JsonObject();
        web.addProperty("key", "webview");
        web.addProperty("title", "活动");
        web.addProperty("enabled", true);
        web.addProperty("url", url);
        JsonArray items = nav.getAsJsonArray("bottomNavItems");
        items.add(web);
        backend().setConfig("nav", nav);
        try {
            // The app sees the new item only after the bootstrap is stored again.
            saveBootstrap();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Ui.await(() -> main.tabViews.containsKey("webview"));
            main.tabViews.get("webview").performClick();
            // The tab's fragment and its WebView are created asynchronously after the click.
            Ui.await(() -> main.tabFragments[MainActivity.TAB_WEBVIEW] instanceof CustomNavWebFragment
                    && ((CustomNavWebFragment) main.tabFragments[MainActivity.TAB_WEBVIEW]).webView != null);
            CustomNavWebFragment f = (CustomNavWebFragment) main.tabFragments[MainActivity.TAB_WEBVIEW];
            assertEquals(url, f.loadedUrl);
            assertEquals(url, shadowOf(f.webView).getLastLoadedUrl());
        } finally {
            backend().setConfig("nav", original);
            // Re-stores the restored config so later tests do not keep the web tab.
            saveBootstrap();
        }
    }
}
