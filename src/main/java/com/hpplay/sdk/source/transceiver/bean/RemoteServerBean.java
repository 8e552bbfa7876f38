/*
 * Holds a port and a display size and converts them to and from a flat JSON object with the keys
 * port, width and height.
 */
package com.hpplay.sdk.source.transceiver.bean;

import com.hpplay.sdk.source.log.SourceLog;

import org.json.JSONObject;

public class RemoteServerBean {
    public int port;
    public int width;
    public int height;

    public RemoteServerBean(){

    }

    /**
     * Any exception while parsing, such as for null or malformed text, is logged and yields null;
     * absent or non-numeric keys leave a field at 0 because optInt falls back to 0.
     */
    public static RemoteServerBean formJson(String json){
        RemoteServerBean bean = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            bean = new RemoteServerBean();
            bean.port = jsonObject.optInt("port");
            bean.width = jsonObject.optInt("width");
            bean.height = jsonObject.optInt("height");
        } catch (Exception e) {
            SourceLog.w("RemoteServerBean", e);
            bean = null;
        }
        return bean;
    }

    public String toJson(){
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("port",port);
            jsonObject.put("width",width);
            jsonObject.put("height",height);
            json = jsonObject.toString();
        } catch (Exception e) {
            SourceLog.w("RemoteServerBean", e);
        }

        return json;
    }
}
