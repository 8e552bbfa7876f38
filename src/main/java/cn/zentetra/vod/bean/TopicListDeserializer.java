/*
 * Gson deserializer that builds a page of topics from a JSON object. It copies the total, page and
 * limit numbers when present, then reads "list" as a JSON array with Gson or hands a JSON object
 * to ListParser. The page always ends up with a list object, empty when the data is missing or of
 * another kind.
 */
package cn.zentetra.vod.bean;

import parser.ListParser;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TopicListDeserializer implements JsonDeserializer<Page<SpecialtTopicBean>> {
    /**
     * Items are parsed with this separate default Gson, not the passed context, so adapters
     * registered on the outer Gson are not applied to them.
     */
    private Gson gson = new Gson();

    @Override
    public Page<SpecialtTopicBean> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Page<SpecialtTopicBean> page = new Page<>();
        JsonObject jsonObject = json.getAsJsonObject();
        // Each field is optional; a missing key leaves the page's own default for it.
        if (jsonObject.has("total")) {
            page.setTotal(jsonObject.get("total").getAsInt());
        }
        if (jsonObject.has("page")) {
            page.setPage(jsonObject.get("page").getAsInt());
        }
        if (jsonObject.has("limit")) {
            page.setLimit(jsonObject.get("limit").getAsInt());
        }
        // Starting from an empty list means a missing, null, string or number "list" still gives
        // an empty list instead of null.
        List<SpecialtTopicBean> arrayList = new ArrayList<>();
        if (jsonObject.has("list") && !jsonObject.get("list").isJsonNull()) {
            JsonElement listElement = jsonObject.get("list");

            // 同时处理数组和对象（包括空对象）
            if (listElement.isJsonArray()) {
                // 直接是数组格式
                Type listType = new TypeToken<ArrayList<SpecialtTopicBean>>() {
                }.getType();
                List<SpecialtTopicBean> list = gson.fromJson(listElement, listType);
                // Keeps the empty list if Gson gives back null.
                if (list != null) {
                    arrayList = list;
                }
            } else if (listElement.isJsonObject()) {
                // 是对象格式，使用ListParser解析
                arrayList = ListParser.parse(listElement.getAsJsonObject(), gson, SpecialtTopicBean.class);
            }
        }
        page.setList(arrayList);
        return page;
    }
}
