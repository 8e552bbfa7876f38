/*
 * Stores per-site skip settings in the default SPUtils store, under keys of the form
 * SKIP_CONFIG_<siteId>_<field>; e.g. site 7's head length is kept under SKIP_CONFIG_7_headSeconds.
 * Each getter returns a fixed default when nothing is saved, and each setter writes one field at
 * once.
 */
package cn.zentetra.av.play;

import com.blankj.utilcode.util.SPUtils;

public final class SkipConfig {
    private static final String KEY_PREFIX = "SKIP_CONFIG_";

    private static String key(int siteId, String field) {
        return KEY_PREFIX + siteId + "_" + field;
    }

    public static boolean isEnabled(int siteId) {
        return SPUtils.getInstance().getBoolean(key(siteId, "enabled"), false);
    }

    public static void setEnabled(int siteId, boolean enabled) {
        SPUtils.getInstance().put(key(siteId, "enabled"), enabled);
    }

    /**
     * Only the exact value "manual" counts, so an unset mode and "share" both read as not manual.
     */
    public static boolean isManualMode(int siteId) {
        String mode = SPUtils.getInstance().getString(key(siteId, "mode"), "");
        return "manual".equals(mode);
    }

    public static void setModeShare(int siteId) {
        SPUtils.getInstance().put(key(siteId, "mode"), "share");
    }

    public static void setModeManual(int siteId) {
        SPUtils.getInstance().put(key(siteId, "mode"), "manual");
    }

    public static int getApplyFromEpisodeIndex(int siteId) {
        // With nothing saved this returns Integer.MAX_VALUE rather than 0.
        return SPUtils.getInstance().getInt(key(siteId, "applyFromEpisode"), Integer.MAX_VALUE);
    }

    public static int getHeadSeconds(int siteId) {
        return SPUtils.getInstance().getInt(key(siteId, "headSeconds"), 0);
    }

    public static int getTailSeconds(int siteId) {
        return SPUtils.getInstance().getInt(key(siteId, "tailSeconds"), 0);
    }

    /**
     * Writes the mode, start index, head, tail and enabled flag in one call. Negative seconds are
     * stored as 0, e.g. a head of -5 saves 0.
     */
    public static void saveManualConfig(int siteId, int applyFromEpisodeIndex, int head, int tail) {
        SPUtils sp = SPUtils.getInstance();
        sp.put(key(siteId, "mode"), "manual");
        sp.put(key(siteId, "applyFromEpisode"), applyFromEpisodeIndex);
        sp.put(key(siteId, "headSeconds"), Math.max(0, head));
        sp.put(key(siteId, "tailSeconds"), Math.max(0, tail));
        sp.put(key(siteId, "enabled"), true);
    }

    public static void setHeadSeconds(int siteId, int seconds) {
        // Negative values are clamped to 0 here and in setTailSeconds, matching saveManualConfig.
        SPUtils.getInstance().put(key(siteId, "headSeconds"), Math.max(0, seconds));
    }

    public static void setTailSeconds(int siteId, int seconds) {
        SPUtils.getInstance().put(key(siteId, "tailSeconds"), Math.max(0, seconds));
    }
}
