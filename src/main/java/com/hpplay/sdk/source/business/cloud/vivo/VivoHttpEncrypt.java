/*
 * Encrypts request bodies and decrypts responses by calling, through reflection, a map-conversion
 * class and a cryptor class that must be present at run time. encryptParams turns the body into a
 * map, using the JSON or the plain-string converter as chosen by type, and then encrypts that map.
 * decode decrypts the raw result and unwraps its data object. Any reflection failure is swallowed,
 * so both methods fall back to the unchanged text.
 */
package com.hpplay.sdk.source.business.cloud.vivo;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.utils.HttpEncrypt;
import com.hpplay.sdk.source.log.SourceLog;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class VivoHttpEncrypt extends HttpEncrypt {
    private static final String TAG = "VIVOHttpEncrypt";

    public static final int TYPE_JSON = 0;
    public static final int TYPE_STRING = 1;

    public String encryptParams(int type, String body) {
        try {
            Class<?> clz1 = Class.forName("com.vivo.upnpserver.volley.NetworkRequestUrls");
            Class<?> clz2 = Class.forName("com.vivo.upnpserver.seckey.CryptorTools");
            // Any type other than TYPE_JSON, not only TYPE_STRING, takes the string-to-map path.
            if (type == TYPE_JSON) {
                Method method1 = clz1.getDeclaredMethod("getParamtersJsonToMap", String.class);
                Map map = (Map) method1.invoke(null, body);
                Method method2 = clz2.getDeclaredMethod("encryptParamsString", Map.class);
                body = (String) method2.invoke(null, map);
            } else {
                Method method1 = clz1.getDeclaredMethod("getParamtersStringToMap", String.class);
                Map map = (Map) method1.invoke(null, body);
                Method method2 = clz2.getDeclaredMethod("encryptParamsString", Map.class);
                body = (String) method2.invoke(null, map);
            }
        } catch (Exception e) {
        }
        return body;
    }

    @Override
    public Map<String, String> buildHeader() {
        return null;
    }

    @Override
    public String decode(AsyncHttpParameter.Out out) {
        String data = out.result;
        try {
            Class<?> cls = Class.forName("com.vivo.upnpserver.seckey.CryptorTools");
            Method method = cls.getDeclaredMethod("decryptResponse", String.class);
            data = (String) method.invoke(null, data);
        } catch (Exception e) {
        }
        // This step runs whether or not decryption worked, so a response that could not be
        // decrypted is still parsed as JSON. If the text has no data object, or is not JSON, the
        // text from the step above is returned as is.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject data1 = jsonObject.optJSONObject("data");
            if (data1 != null) {
                data = data1.toString();
            }
        } catch (Exception e) {
            SourceLog.w(TAG, e);
        }
        return data;
    }

}
