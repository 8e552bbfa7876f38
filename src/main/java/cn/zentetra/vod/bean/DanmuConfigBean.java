/*
 * Holds style options keyed by Integer id. Colors map to a ColorConfig, while font sizes and
 * positions map to plain strings. Each map is null until set, and each setter keeps the caller's
 * map rather than a copy.
 */
package cn.zentetra.vod.bean;

import java.util.Map;

public class DanmuConfigBean {
    private Map<Integer, ColorConfig> colors;
    private Map<Integer, String> fontSizes;
    private Map<Integer, String> positions;

    public Map<Integer, ColorConfig> getColors() { return colors; }
    public Map<Integer, String> getFontSizes() { return fontSizes; }
    public Map<Integer, String> getPositions() { return positions; }

    public void setColors(Map<Integer, ColorConfig> c) { this.colors = c; }
    public void setFontSizes(Map<Integer, String> f) { this.fontSizes = f; }
    public void setPositions(Map<Integer, String> p) { this.positions = p; }

    public static class ColorConfig {
        private String name;
        private String value;
        /**
         * Carried as data only; nothing in this class sorts by it.
         */
        private int sortOrder;

        public String getName() { return name; }
        public String getValue() { return value; }
        public int getSortOrder() { return sortOrder; }

        public void setName(String n) { this.name = n; }
        public void setValue(String v) { this.value = v; }
        public void setSortOrder(int o) { this.sortOrder = o; }

        @Override
        public String toString() {
            // Quotes name and value, so a null prints as 'null'.
            return "ColorConfig{name='" + name + "', value='" + value + "', sortOrder=" + sortOrder + "}";
        }
    }

    @Override
    public String toString() {
        // Relies on each map's own toString, which for colors calls ColorConfig.toString on every
        // value; a null map prints as null.
        return "DanmuConfigBean{" +
                "colors=" + colors +
                ", fontSizes=" + fontSizes +
                ", positions=" + positions +
                '}';
    }
}
