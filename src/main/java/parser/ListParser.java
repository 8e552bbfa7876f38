package parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reads a list the server sent as an object keyed by index ({"0": {...}, "1": {...}}): each
 * object member's value becomes one item, in the object's order. An empty object gives an empty
 * list; null members and members that are not objects are skipped.
 */
public final class ListParser {

    private ListParser() {
    }

    public static <T> ArrayList<T> parse(JsonObject object, Gson gson, Class<T> itemClass) {
        ArrayList<T> items = new ArrayList<>();
        if (object == null) {
            return items;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            T item = gson.fromJson(value, itemClass);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
