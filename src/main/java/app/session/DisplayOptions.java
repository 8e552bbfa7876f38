/*
 * Maps small integer ids for text color, font size and position to names and ARGB values, and
 * converts between them in both directions. The four maps are filled once in the static
 * initializer and read by every lookup. Unknown ids or names fall back to id 1 or to the names
 * "white", "default" and "roll". nearestColorId snaps an arbitrary color string to the closest
 * palette id using colorDistance. toScrollMode derives a mode string from a position id without
 * consulting positionNames.
 */
package app.session;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Display option mappings and color math.
 *
 * Color ids, font size ids and position ids map to their names and values.
 */
public class DisplayOptions {

    /**
     * Palette keyed by color ids 1 to 10; every value has full alpha 0xFF, which colorHex strips.
     */
    public static final Map<Integer, Integer> colorValues = new HashMap<Integer, Integer>();
    /**
     * Uses the same ids as colorValues. The two maps must stay in step, because colorIdByName
     * searches this map while nearestColorId searches colorValues.
     */
    public static final Map<Integer, String> colorNames = new HashMap<Integer, String>();
    public static final Map<Integer, String> fontSizeNames = new HashMap<Integer, String>();
    public static final Map<Integer, String> positionNames = new HashMap<Integer, String>();

    static {
        colorValues.put(1, 0xFFFFFFFF);
        colorValues.put(2, Color.parseColor("#FF66CC"));
        colorValues.put(3, 0xFFFFFF00);
        colorValues.put(4, Color.parseColor("#2196F3"));
        colorValues.put(5, Color.parseColor("#4CAF50"));
        colorValues.put(6, Color.parseColor("#FF9800"));
        colorValues.put(7, Color.parseColor("#00BCD4"));
        colorValues.put(8, Color.parseColor("#1565C0"));
        colorValues.put(9, Color.parseColor("#9C27B0"));
        colorValues.put(10, Color.parseColor("#F44336"));

        colorNames.put(1, "white");
        colorNames.put(2, "pink");
        colorNames.put(3, "yellow");
        colorNames.put(4, "blue");
        colorNames.put(5, "green");
        colorNames.put(6, "orange");
        colorNames.put(7, "cyan");
        colorNames.put(8, "dark_blue");
        colorNames.put(9, "purple");
        colorNames.put(10, "red");

        fontSizeNames.put(1, "default");
        fontSizeNames.put(2, "small");

        positionNames.put(1, "roll");
        positionNames.put(2, "top");
        positionNames.put(3, "bottom");
    }

    /**
     * Returns the keys of a HashMap, so the array follows its iteration order, which is not
     * guaranteed to be insertion or numeric order.
     */
    public static Integer[] colorIds() {
        return colorValues.keySet().toArray(new Integer[0]);
    }

    public static Integer[] fontSizeIds() {
        return fontSizeNames.keySet().toArray(new Integer[0]);
    }

    public static Integer[] positionIds() {
        return positionNames.keySet().toArray(new Integer[0]);
    }

    /**
     * Linear scan by value. A null or unknown name matches nothing and returns 1, because
     * equals(null) is false; fontSizeIdByName and positionIdByName behave the same way.
     */
    public static int colorIdByName(String name) {
        for (Map.Entry<Integer, String> entry : colorNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 1;
    }

    public static String colorName(int colorId) {
        return colorNames.getOrDefault(colorId, "white");
    }

    public static int fontSizeIdByName(String name) {
        for (Map.Entry<Integer, String> entry : fontSizeNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 1;
    }

    public static String fontSizeName(int fontSizeId) {
        return fontSizeNames.getOrDefault(fontSizeId, "default");
    }

    public static int positionIdByName(String name) {
        for (Map.Entry<Integer, String> entry : positionNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 1;
    }

    public static String positionName(int positionId) {
        return positionNames.getOrDefault(positionId, "roll");
    }

    public static int colorValue(int colorId) {
        return colorValues.getOrDefault(colorId, 0xFFFFFFFF);
    }

    public static String colorHex(int colorId) {
        Integer value = colorValues.get(colorId);
        // Masking with 0xFFFFFF drops alpha, so id 1 gives "#FFFFFF" and id 4 gives "#2196F3";
        // unknown ids also give "#FFFFFF".
        return String.format("#%06X", 0xFFFFFF & (value == null ? 0xFFFFFFFF : value));
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException otherwise, which is caught below to return 1. Any alpha in the
     * input is ignored by colorDistance.
     */
    public static int nearestColorId(String colorHex) {
        if (colorHex == null) {
            return 1;
        }
        String normalized = colorHex.trim();
        if (normalized.isEmpty()) {
            return 1;
        }
        try {
            int requestedColor = Color.parseColor(normalized);
            Iterator<Map.Entry<Integer, Integer>> iterator = colorValues.entrySet().iterator();
            long minDistance = Long.MAX_VALUE;
            int nearestId = 1;
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator.next();
                long distance = colorDistance(requestedColor, entry.getValue());
                // Strict less-than keeps the first minimum seen, so exact ties go to whichever id
                // the map yields first. For example, "#FFFF00" matches id 3 at distance 0, and
                // "#FEFEFE" gets id 1 at distance 3.
                if (distance < minDistance) {
                    nearestId = entry.getKey();
                    minDistance = distance;
                }
            }
            return nearestId;
        } catch (IllegalArgumentException e) {
            return 1;
        }
    }

    /**
     * Squared Euclidean distance over red, green and blue. The square root is skipped because only
     * the ordering matters, and the maximum is 3*255*255 = 195075.
     */
    public static long colorDistance(int sourceColor, int targetColor) {
        int sourceRed = Color.red(sourceColor);
        int sourceGreen = Color.green(sourceColor);
        int sourceBlue = Color.blue(sourceColor);
        int targetRed = Color.red(targetColor);
        int targetGreen = Color.green(targetColor);
        int targetBlue = Color.blue(targetColor);
        long redDiff = sourceRed - targetRed;
        long greenDiff = sourceGreen - targetGreen;
        long blueDiff = sourceBlue - targetBlue;
        return (redDiff * redDiff) + (greenDiff * greenDiff) + (blueDiff * blueDiff);
    }

    /**
     * Position id 1 and any unknown id map to "scroll", while positionName(1) returns "roll"; only
     * ids 2 and 3 produce the same strings as positionNames.
     */
    public static String toScrollMode(int positionId) {
        switch (positionId) {
            case 2: return "top";
            case 3: return "bottom";
            default: return "scroll";
        }
    }
}
