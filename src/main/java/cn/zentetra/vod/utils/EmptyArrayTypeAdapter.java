/*
 * A Gson adapter that turns an empty JSON array or a JSON null into a null value, letting a field
 * sent as [] in place of an object read as null. Everything else is parsed or serialized by a
 * separate plain Gson instance.
 */
package cn.zentetra.vod.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EmptyArrayTypeAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {
    public final Type type;
    /**
     * A private Gson with no adapters registered, so parsing does not re-enter this adapter.
     */
    public final Gson gson = new Gson();

    public EmptyArrayTypeAdapter(Type type) {
        this.type = type;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // 空数组按 null 处理
        if (json.isJsonArray() && json.getAsJsonArray().size() == 0) {
            return null;
        } else if (json.isJsonNull()) {
            return null;
        } else {
            return this.gson.fromJson(json, typeOfT);
        }
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        return this.gson.toJsonTree(src, typeOfSrc);
    }
}
