/*
 * Models the response to a sign-in action: an envelope of code, message and data, where the data
 * gives the reward and the new streak length. RewardDetail splits the reward into base and extra
 * parts and adds helpers that total them and tell whether any extra applies.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 签到结果响应
 */
public class SignResultBean {

    private int code;
    private String msg;
    private SignResultData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public SignResultData getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(SignResultData data) {
        this.data = data;
    }

    /**
     * Result payload; reward is null when the response leaves it out.
     */
    public static class SignResultData {

        private RewardDetail reward;

        @SerializedName("continue_days")
        private int continueDays;

        public RewardDetail getReward() {
            return reward;
        }

        public int getContinueDays() {
            return continueDays;
        }

        public void setReward(RewardDetail reward) {
            this.reward = reward;
        }

        public void setContinueDays(int continueDays) {
            this.continueDays = continueDays;
        }
    }

    /**
     * Base and extra rewards are kept apart so the screen can show a bonus line separately.
     */
    public static class RewardDetail {

        private int points;
        private int growth;

        @SerializedName("extra_points")
        private int extraPoints;

        @SerializedName("extra_growth")
        private int extraGrowth;

        private String description;

        @SerializedName("group_name")
        private String groupName;

        @SerializedName("group_id")
        private int groupId;

        @SerializedName("group_days")
        private int groupDays;

        public int getPoints() {
            return points;
        }

        public int getGrowth() {
            return growth;
        }

        public int getExtraPoints() {
            return extraPoints;
        }

        public int getExtraGrowth() {
            return extraGrowth;
        }

        public String getDescription() {
            return description;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getGroupId() {
            return groupId;
        }

        public int getGroupDays() {
            return groupDays;
        }

        /**
         * Base plus extra, for example 10 points with 5 extra gives 15.
         */
        public int getTotalPoints() {
            return points + extraPoints;
        }

        /**
         * Same sum for growth, for example 3 plus 0 gives 3.
         */
        public int getTotalGrowth() {
            return growth + extraGrowth;
        }

        /**
         * True if any bonus is positive or a group day count is set. Example: extraPoints 0,
         * extraGrowth 0, groupDays 7 gives true even though the totals gain nothing.
         */
        public boolean hasExtraReward() {
            return extraPoints > 0 || extraGrowth > 0 || groupDays > 0;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setGrowth(int growth) {
            this.growth = growth;
        }

        public void setExtraPoints(int extraPoints) {
            this.extraPoints = extraPoints;
        }

        public void setExtraGrowth(int extraGrowth) {
            this.extraGrowth = extraGrowth;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public void setGroupDays(int groupDays) {
            this.groupDays = groupDays;
        }
    }
}
