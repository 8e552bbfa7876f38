/*
 * Checks how DeepLinks parses view intents: the query parameters of an iqtv link, number parsing
 * with its defaults, and string extras read by parseIntentExtras.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Test
    public void iqtvLinkGivesItsParameters() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("iqtv://open?vod_id=42&sid=2&topic_id=&url=x"));
        Map<String, String> params = DeepLinks.parseDeepLinkParams(intent);
        assertTrue(DeepLinks.isDeepLink(intent));
        assertEquals(42, DeepLinks.parseVodId(params));
        assertEquals(2, DeepLinks.parseSid(params));
        // The link has no nid, so the default 1 is expected; the empty topic_id reads as null.
        assertEquals(1, DeepLinks.parseNid(params));
        assertNull(DeepLinks.getTopicId(params));
        assertEquals("x", DeepLinks.getUrl(params));
    }

    @Test
    public void otherSchemesAndBadNumbersFallBack() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?vod_id=42"));
        // A scheme other than iqtv yields a null map, even when a vod_id is present.
        assertNull(DeepLinks.parseDeepLinkParams(web));
        assertFalse(DeepLinks.isDeepLink(web));
        Map<String, String> params = DeepLinks.parseDeepLinkParams(
                new Intent(Intent.ACTION_VIEW, Uri.parse("iqtv://open?vod_id=abc&sid=x")));
        // Unparsable numbers fall back to the defaults: 0 for vod_id and 1 for sid.
        assertEquals(0, DeepLinks.parseVodId(params));
        assertEquals(1, DeepLinks.parseSid(params));
    }

    @Test
    public void extrasOnlyCountWhenNotEmpty() {
        // The extras sit under keys prefixed "S.", and the padded " 9 " is expected back trimmed
        // to "9".
        Intent intent = new Intent().putExtra("S.vod_id", "7").putExtra("S.topic_id", " 9 ");
        Map<String, String> params = DeepLinks.parseIntentExtras(intent);
        assertEquals(7, DeepLinks.parseVodId(params));
        assertEquals("9", DeepLinks.getTopicId(params));
        // An intent whose only extra is empty gives null rather than an empty map.
        assertNull(DeepLinks.parseIntentExtras(new Intent().putExtra("S.vod_id", "")));
    }
}
