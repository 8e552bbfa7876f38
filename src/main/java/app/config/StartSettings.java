/*
 * Holds the operations settings from the startup StartBean in static fields that the rest of the
 * app reads. applyStartBean must run to fill them: it refreshes MemberGroupManager, trims the text
 * fields, filters the level lists, and finally lowers the stored download concurrency. Permission
 * checks combine the configured level lists with the valid level IDs from MemberGroupManager, and
 * the current user's group comes from UserSession. Download concurrency is looked up per group,
 * with built-in defaults for levels 3 and 4, and is clamped to the range 1 to 99.
 */
package app.config;

import org.jetbrains.annotations.NotNull;
import androidx.annotation.Nullable;

import app.session.UserSession;

import cn.zentetra.vod.bean.StartBean;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import com.blankj.utilcode.util.SPUtils;

import kotlin.jvm.JvmStatic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.Pair;

/**
 * 启动配置：统一保存 StartBean 中的运营配置，并提供读取接口。
 */
public final class StartSettings {

    /**
     * The maintenance texts are trimmed in applyStartBean, and a missing value becomes "" rather
     * than null.
     */
    @NotNull
    public static String maintenanceTitle;

    @NotNull
    public static String maintenanceContent;

    @NotNull
    public static String maintenanceLink;

    @NotNull
    public static String maintenanceFooter;
    /**
     * These flags are true unless the matching payload exists and explicitly disables the feature.
     */
    public static boolean featureEnabled;
    public static boolean downloadEnabled;

    /**
     * Per-group concurrency entries with nulls already removed. An empty list makes
     * getDownloadConcurrency fall back to the built-in defaults.
     */
    @NotNull
    public static List<? extends StartBean.DownloadGroupConcurrency> downloadGroupConcurrencies;

    /**
     * Distinct positive level IDs only. An empty list means the default levels from
     * resolveAllowedLevels apply.
     */
    @NotNull
    public static List<Integer> downloadLevels;
    public static boolean castEnabled;

    @NotNull
    public static String castTitle;

    @NotNull
    public static String castSubtitle;

    @NotNull
    public static List<? extends StartBean.CastTutorial> castTutorials;

    @NotNull
    public static List<Integer> castLevels;

    @NotNull
    public static final StartSettings INSTANCE = new StartSettings();

    /**
     * True only while a maintenance payload is present and enabled.
     */
    public static boolean maintenance = false;

    static {
        // These starting values match the reset that applyStartBean performs for a null config.
        List list;
        List list2;
        List list3;
        List list4;
        maintenanceTitle = "";
        maintenanceContent = "";
        maintenanceLink = "";
        maintenanceFooter = "";
        featureEnabled = true;
        downloadEnabled = true;
        list = CollectionsKt.emptyList();
        downloadGroupConcurrencies = list;
        list2 = CollectionsKt.emptyList();
        downloadLevels = list2;
        castEnabled = true;
        castTitle = "";
        castSubtitle = "";
        list3 = CollectionsKt.emptyList();
        castTutorials = list3;
        list4 = CollectionsKt.emptyList();
        castLevels = list4;
    }

    public static final boolean isMaintenance() {
        return maintenance;
    }

    @JvmStatic
    public static void onMaintenanceChanged() {
    }

    @NotNull
    public static final String getMaintenanceTitle() {
        return maintenanceTitle;
    }

    @JvmStatic
    public static void onMaintenanceTitleChanged() {
    }

    @NotNull
    public static final String getMaintenanceContent() {
        return maintenanceContent;
    }

    @JvmStatic
    public static void onMaintenanceContentChanged() {
    }

    @NotNull
    public static final String getMaintenanceLink() {
        return maintenanceLink;
    }

    @JvmStatic
    public static void onMaintenanceLinkChanged() {
    }

    @NotNull
    public static final String getMaintenanceFooter() {
        return maintenanceFooter;
    }

    @JvmStatic
    public static void onMaintenanceFooterChanged() {
    }

    public static final boolean isFeatureEnabled() {
        return featureEnabled;
    }

    @JvmStatic
    public static void onFeatureEnabledChanged() {
    }

    public static final boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    @JvmStatic
    public static void onDownloadEnabledChanged() {
    }

    public static final boolean isCastEnabled() {
        return castEnabled;
    }

    @JvmStatic
    public static void onCastEnabledChanged() {
    }

    @NotNull
    public static final String getCastTitle() {
        return castTitle;
    }

    @JvmStatic
    public static void onCastTitleChanged() {
    }

    @NotNull
    public static final String getCastSubtitle() {
        return castSubtitle;
    }

    @JvmStatic
    public static void onCastSubtitleChanged() {
    }

    @JvmStatic
    @NotNull
    public static final List<StartBean.CastTutorial> getCastTutorials() {
        // Returns the stored list itself through an unchecked cast, not a copy.
        return (List<StartBean.CastTutorial>) castTutorials;
    }

    /**
     * The fallback allowed levels, used when no positive level is configured.
     */
    public final Set<Integer> getDefaultLevels() {
        return SetsKt.setOf(new Integer[]{3, 4});
    }

    /**
     * The built-in concurrency per level: level 3 gives 3, level 4 gives 5, and every other level,
     * including 0, gives 1.
     */
    public final int getDefaultConcurrency(int level) {
        if (level == 3) {
            return 3;
        }
        return level != 4 ? 1 : 5;
    }

    @JvmStatic
    public static final boolean isDownloadAllowedForLevel(int level) {
        // A non-positive level, such as a user with no group, is refused before the configured
        // levels are looked at.
        if (level <= 0) {
            return false;
        }
        return INSTANCE.resolveAllowedLevels(downloadLevels).contains(Integer.valueOf(level));
    }

    @JvmStatic
    public static final boolean isDownloadAllowed() {
        return isDownloadAllowedForLevel(getCurrentVipLevel());
    }

    @JvmStatic
    public static final boolean isCastAllowedForLevel(int level) {
        if (level <= 0) {
            return false;
        }
        return INSTANCE.resolveAllowedLevels(castLevels).contains(Integer.valueOf(level));
    }

    @JvmStatic
    public static final boolean isCastAllowed() {
        return isCastAllowedForLevel(getCurrentVipLevel());
    }

    /**
     * Returns the valid group IDs only when every one of them is among the configured levels.
     * Example: configured [3,4,5] with valid {3,4} gives {3,4}. Configured [4] with valid {3,4}
     * gives {4}. With no valid IDs, the configured set is returned.
     */
    public final Set<Integer> resolveAllowedLevels(List<Integer> configuredLevels) {
        boolean allContained;
        List<Integer> positiveConfiguredLevels = new ArrayList<>();
        for (Integer level : configuredLevels) {
            if (level > 0) {
                positiveConfiguredLevels.add(level);
            }
        }
        List positiveLevels = CollectionsKt.distinct(positiveConfiguredLevels);
        // Nothing positive configured means the default set {3,4} applies.
        if (positiveLevels.isEmpty()) {
            return getDefaultLevels();
        }
        Set<Integer> validLevelIds = MemberGroupManager.getValidLevelIds();
        Set<Integer> set = validLevelIds;
        if (!set.isEmpty()) {
            Collection collection = (Collection) set;
            if (collection.isEmpty()) {
                allContained = true;
            } else {
                allContained = true;
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    if (!positiveLevels.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                        allContained = false;
                        break;
                    }
                }
            }
            // 仅当所有有效会员组都在配置中时，才直接使用有效会员组
            if (allContained) {
                return validLevelIds;
            }
        }
        return CollectionsKt.toSet(positiveLevels);
    }

    /**
     * Only ever lowers the stored value. Example: a stored 5 with a current limit of 3 is
     * rewritten to 3, while a stored 2 is left as it is. A missing key reads as 1.
     */
    public final void clampDownloadConcurrency() {
        int currentDownloadConcurrency = getCurrentDownloadConcurrency();
        int i = SPUtils.getInstance().getInt("download_max_concurrent", 1);
        if (i > currentDownloadConcurrency) {
            SPUtils.getInstance().put("download_max_concurrent", currentDownloadConcurrency);
        }
    }

    @JvmStatic
    public static final int getDownloadConcurrency(int level) {
        // The first entry for this group with a positive concurrency wins, coerced into 1 to 99,
        // so 150 becomes 99. Entries of 0 or less are skipped.
        for (StartBean.DownloadGroupConcurrency downloadGroupConcurrency : downloadGroupConcurrencies) {
            if (downloadGroupConcurrency.getGroupId() == level && downloadGroupConcurrency.getConcurrency() > 0) {
                return RangesKt.coerceIn(downloadGroupConcurrency.getConcurrency(), 1, 99);
            }
        }
        return INSTANCE.getDefaultConcurrency(level);
    }

    @JvmStatic
    public static final int getCurrentDownloadConcurrency() {
        return getDownloadConcurrency(getCurrentVipLevel());
    }

    /**
     * With configured entries, returns the largest positive concurrency across all groups,
     * starting from 1. Without any, it compares the defaults for level 0 and for every level
     * option, which gives 5 when level 4 is listed.
     */
    @JvmStatic
    public static final int getMaxDownloadConcurrency() {
        int defaultConcurrency;
        if (!downloadGroupConcurrencies.isEmpty()) {
            defaultConcurrency = 1;
            for (StartBean.DownloadGroupConcurrency downloadGroupConcurrency : downloadGroupConcurrencies) {
                if (downloadGroupConcurrency.getConcurrency() > defaultConcurrency) {
                    defaultConcurrency = downloadGroupConcurrency.getConcurrency();
                }
            }
        } else {
            // Seeds the comparison with level 0's default of 1, so the result is at least 1 even
            // when there are no level options.
            defaultConcurrency = getDownloadConcurrency(0);
            for (Pair<Integer, String> keyValuePair : MemberGroupManager.getLevelOptions()) {
                int levelConcurrency = getDownloadConcurrency(keyValuePair.getFirst().intValue());
                if (levelConcurrency > defaultConcurrency) {
                    defaultConcurrency = levelConcurrency;
                }
            }
        }
        return RangesKt.coerceIn(defaultConcurrency, 1, 99);
    }

    @JvmStatic
    public static final int getCurrentVipLevel() {
        return UserSession.getMemberGroupId();
    }

    /**
     * Returns null when requiredLevel is 0 or less, or when level 0's concurrency already reaches
     * requiredLevel. Otherwise it labels the first level option whose concurrency reaches
     * requiredLevel as "SVIP", "VIP", or its level name.
     */
    @JvmStatic
    @Nullable
    public static final String getVipLevelName(int requiredLevel) {
        String str;
        if (requiredLevel <= 0) {
            return null;
        }
        if (getDownloadConcurrency(0) < requiredLevel) {
            Iterator<Pair<Integer, String>> it = MemberGroupManager.getLevelOptions().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                int intValue = it.next().getFirst().intValue();
                if (getDownloadConcurrency(intValue) >= requiredLevel) {
                    if (MemberGroupManager.isSvipGroup(intValue)) {
                        str = "SVIP";
                    } else if (MemberGroupManager.isVipLevel(intValue)) {
                        str = "VIP";
                    } else {
                        str = MemberGroupManager.getLevelName(intValue);
                    }
                    return str;
                }
            }
            // When no option reaches requiredLevel, a value of 4 or more gives "SVIP", 2 or 3
            // gives "VIP", and anything lower gives null.
            return requiredLevel >= 4 ? "SVIP" : requiredLevel >= 2 ? "VIP" : null;
        }
        return null;
    }

    @JvmStatic
    public static final void applyStartBean(@Nullable StartBean config) {
        // Member groups are refreshed first, before the null check, so a null config also reaches
        // MemberGroupManager.
        MemberGroupManager.updateMemberGroups(config);
        CharSequence trimmedTitle;
        CharSequence trimmedContent;
        CharSequence trimmedLink;
        CharSequence trimmedFooter;
        CharSequence trimmedCastTitle;
        CharSequence trimmedCastSubtitle;
        // A null config resets every field to its default and returns without clamping the stored
        // concurrency.
        if (config == null) {
            maintenance = false;
            maintenanceTitle = "";
            maintenanceContent = "";
            maintenanceLink = "";
            maintenanceFooter = "";
            featureEnabled = true;
            downloadEnabled = true;
            castEnabled = true;
            castTitle = "";
            castSubtitle = "";
            downloadGroupConcurrencies = CollectionsKt.emptyList();
            downloadLevels = CollectionsKt.emptyList();
            castTutorials = CollectionsKt.emptyList();
            castLevels = CollectionsKt.emptyList();
            return;
        }
        StartBean.OpsSettings ops = config.getOps();
        StartBean.MaintenancePayload maintenanceConfig = ops != null ? ops.getMaintenance() : null;
        maintenance = maintenanceConfig != null && maintenanceConfig.isEnabled();
        String title = maintenanceConfig != null ? maintenanceConfig.getTitle() : null;
        String str = "";
        if (title == null) {
            title = "";
        }
        trimmedTitle = StringsKt.trim(title);
        maintenanceTitle = trimmedTitle.toString();
        String content = maintenanceConfig != null ? maintenanceConfig.getContent() : null;
        if (content == null) {
            content = "";
        }
        trimmedContent = StringsKt.trim(content);
        maintenanceContent = trimmedContent.toString();
        String link = maintenanceConfig != null ? maintenanceConfig.getLink() : null;
        if (link == null) {
            link = "";
        }
        trimmedLink = StringsKt.trim(link);
        maintenanceLink = trimmedLink.toString();
        String footer = maintenanceConfig != null ? maintenanceConfig.getFooter() : null;
        if (footer != null) {
            str = footer;
        }
        trimmedFooter = StringsKt.trim(str);
        maintenanceFooter = trimmedFooter.toString();
        // Reads as false only when a maintenance payload exists and disables the feature. Without
        // a payload, the feature stays on.
        featureEnabled = !(maintenanceConfig != null && !maintenanceConfig.isFeatureEnabled());
        StartBean.DownloadPayload download = ops != null ? ops.getDownload() : null;
        downloadEnabled = !(download != null && !download.isEnabled());
        List<StartBean.DownloadGroupConcurrency> groupConcurrencies = download != null ? download.getGroupConcurrencies() : null;
        if (groupConcurrencies == null) {
            groupConcurrencies = CollectionsKt.emptyList();
        }
        // Null entries are dropped, so the concurrency loops can call getters on every element.
        List<StartBean.DownloadGroupConcurrency> concurrencyList = CollectionsKt.filterNotNull(groupConcurrencies);
        downloadGroupConcurrencies = concurrencyList;
        List<Integer> levels = download != null ? download.getLevels() : null;
        if (levels == null) {
            levels = CollectionsKt.emptyList();
        }
        // Drops nulls and values of 0 or less, then removes duplicates while keeping first-seen
        // order. Example: [4, null, 0, 4, 3] becomes [4, 3].
        List<Integer> positiveDownloadLevels = new ArrayList<>();
        for (Integer level : levels) {
            if (level != null && level > 0) {
                positiveDownloadLevels.add(level);
            }
        }
        downloadLevels = CollectionsKt.distinct(positiveDownloadLevels);
        StartBean.CastPayload cast = ops != null ? ops.getCast() : null;
        castEnabled = !(cast != null && !cast.isEnabled());
        String castTitleText = cast != null ? cast.getTitle() : null;
        if (castTitleText == null) {
            castTitleText = "";
        }
        trimmedCastTitle = StringsKt.trim(castTitleText);
        castTitle = trimmedCastTitle.toString();
        String castSubtitleText = cast != null ? cast.getSubtitle() : null;
        if (castSubtitleText == null) {
            castSubtitleText = "";
        }
        trimmedCastSubtitle = StringsKt.trim(castSubtitleText);
        castSubtitle = trimmedCastSubtitle.toString();
        List<StartBean.CastTutorial> tutorials = cast != null ? cast.getTutorials() : null;
        if (tutorials == null) {
            tutorials = CollectionsKt.emptyList();
        }
        List<StartBean.CastTutorial> tutorialList = CollectionsKt.filterNotNull(tutorials);
        castTutorials = tutorialList;
        List<Integer> castLevelList = cast != null ? cast.getLevels() : null;
        if (castLevelList == null) {
            castLevelList = CollectionsKt.emptyList();
        }
        // Cast levels are filtered the same way as the download levels.
        List<Integer> positiveCastLevels = new ArrayList<>();
        for (Integer level : castLevelList) {
            if (level != null && level > 0) {
                positiveCastLevels.add(level);
            }
        }
        castLevels = CollectionsKt.distinct(positiveCastLevels);
        // Runs last because it reads the downloadGroupConcurrencies assigned above.
        INSTANCE.clampDownloadConcurrency();
    }
}
