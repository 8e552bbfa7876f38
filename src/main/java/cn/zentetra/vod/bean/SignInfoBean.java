/*
 * Models the sign-in info response: an envelope of code, message and data, where the data holds
 * the sign-in config, the month's sign records, today's status and the streak reward rules. Gson
 * fills the fields through the SerializedName keys, so a key missing from the JSON leaves an
 * object null, a number 0 and a boolean false. Only getMonthSigns shields against null; the other
 * getters pass null through unchanged.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签到信息响应
 */
public class SignInfoBean {

    /**
     * Envelope fields; code and msg are read separately from data, which may be null.
     */
    private int code;
    private String msg;
    private SignInfoData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public SignInfoData getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(SignInfoData data) {
        this.data = data;
    }

    /**
     * Payload object; each of its four parts can be absent on its own.
     */
    public static class SignInfoData {

        @SerializedName("sign_config")
        private SignConfig signConfig;

        /**
         * Keyed by string; each value is one day's sign record with its streak and reward.
         */
        @SerializedName("month_signs")
        private Map<String, MonthSign> monthSigns;

        @SerializedName("sign_status")
        private SignStatus signStatus;

        @SerializedName("sign_rules")
        private List<SignRule> signRules;

        public SignConfig getSignConfig() {
            return signConfig;
        }

        public Map<String, MonthSign> getMonthSigns() {
            // A missing map gives a fresh empty HashMap on each call, so entries put into it are
            // not stored back here.
            return monthSigns != null ? monthSigns : new HashMap<>();
        }

        public SignStatus getSignStatus() {
            return signStatus;
        }

        public List<SignRule> getSignRules() {
            // Unlike the month map this can return null, so callers must check before looping.
            return signRules;
        }

        public void setSignConfig(SignConfig signConfig) {
            this.signConfig = signConfig;
        }

        public void setMonthSigns(Map<String, MonthSign> monthSigns) {
            this.monthSigns = monthSigns;
        }

        public void setSignStatus(SignStatus signStatus) {
            this.signStatus = signStatus;
        }

        public void setSignRules(List<SignRule> signRules) {
            this.signRules = signRules;
        }
    }

    /**
     * Status, title and info text for the sign-in feature as a whole.
     */
    public static class SignConfig {
        private int status;
        private String title;
        private String info;

        public int getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getInfo() {
            return info;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

    /**
     * One recorded sign-in: its date string, the streak length at that point and the reward it
     * earned.
     */
    public static class MonthSign {

        private String date;

        @SerializedName("continue_days")
        private int continueDays;

        private Reward reward;

        public String getDate() {
            return date;
        }

        public int getContinueDays() {
            return continueDays;
        }

        public Reward getReward() {
            return reward;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setContinueDays(int continueDays) {
            this.continueDays = continueDays;
        }

        public void setReward(Reward reward) {
            this.reward = reward;
        }
    }

    /**
     * Points and growth granted for one sign-in.
     */
    public static class Reward {
        private int points;
        private int growth;

        public int getPoints() {
            return points;
        }

        public int getGrowth() {
            return growth;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setGrowth(int growth) {
            this.growth = growth;
        }
    }

    /**
     * Current sign-in state: streak length, all-time and monthly counts, whether today is done,
     * and today's weekday as an int.
     */
    public static class SignStatus {

        @SerializedName("continue_days")
        private int continueDays;

        @SerializedName("total_count")
        private int totalCount;

        @SerializedName("month_count")
        private int monthCount;

        /**
         * Defaults to false when the key is absent, which reads the same as not signed today.
         */
        @SerializedName("today_signed")
        private boolean todaySigned;

        @SerializedName("weekday_today")
        private int weekdayToday;

        public int getContinueDays() {
            return continueDays;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getMonthCount() {
            return monthCount;
        }

        public boolean isTodaySigned() {
            return todaySigned;
        }

        public int getWeekdayToday() {
            return weekdayToday;
        }

        public void setContinueDays(int continueDays) {
            this.continueDays = continueDays;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setMonthCount(int monthCount) {
            this.monthCount = monthCount;
        }

        public void setTodaySigned(boolean todaySigned) {
            this.todaySigned = todaySigned;
        }

        public void setWeekdayToday(int weekdayToday) {
            this.weekdayToday = weekdayToday;
        }
    }

    /**
     * One streak reward rule: how many days are needed, the reward, and the server's view of
     * whether it is reached, claimed or claimable.
     */
    public static class SignRule {

        private int days;
        private String description;

        @SerializedName("reward_points")
        private int rewardPoints;

        @SerializedName("reward_growth")
        private int rewardGrowth;

        /**
         * These flags arrive from the response separately and are not derived from one another
         * here, so they may disagree.
         */
        private boolean reached;
        private boolean claimed;

        @SerializedName("can_claim")
        private boolean canClaim;

        /**
         * Free-form status text kept alongside the booleans above.
         */
        private String status;

        @SerializedName("rule_id")
        private int ruleId;

        @SerializedName("group_name")
        private String groupName;

        /**
         * Group fields tie the rule to a named group and its own day count.
         */
        @SerializedName("group_days")
        private int groupDays;

        public int getDays() {
            return days;
        }

        public String getDescription() {
            return description;
        }

        public int getRewardPoints() {
            return rewardPoints;
        }

        public int getRewardGrowth() {
            return rewardGrowth;
        }

        public boolean isReached() {
            return reached;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public boolean isCanClaim() {
            return canClaim;
        }

        public String getStatus() {
            return status;
        }

        public int getRuleId() {
            return ruleId;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getGroupDays() {
            return groupDays;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setRewardPoints(int rewardPoints) {
            this.rewardPoints = rewardPoints;
        }

        public void setRewardGrowth(int rewardGrowth) {
            this.rewardGrowth = rewardGrowth;
        }

        public void setReached(boolean reached) {
            this.reached = reached;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }

        public void setCanClaim(boolean canClaim) {
            this.canClaim = canClaim;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setRuleId(int ruleId) {
            this.ruleId = ruleId;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupDays(int groupDays) {
            this.groupDays = groupDays;
        }
    }
}
