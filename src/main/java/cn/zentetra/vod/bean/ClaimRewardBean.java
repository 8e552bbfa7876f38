/*
 * Holds the reply to a reward claim. code and msg sit at the top level, data holds a RewardData,
 * and that in turn holds a RewardDetail. Each class has plain getters and setters with no checks,
 * so a nested object may be null when its key is absent.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 领取奖励响应模型
 */
public class ClaimRewardBean {

    private int code;
    /**
     * Null until it is set or filled from a data object, so callers should check it before reading
     * days or reward.
     */
    private RewardData data;
    private String msg;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public RewardData getData() { return data; }
    public void setData(RewardData data) { this.data = data; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }

    public static class RewardData {
        private int days;
        private String message;
        /**
         * The nested detail object; getReward returns null if it was never set.
         */
        private RewardDetail reward;

        public int getDays() { return days; }
        public void setDays(int days) { this.days = days; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public RewardDetail getReward() { return reward; }
        public void setReward(RewardDetail reward) { this.reward = reward; }
    }

    public static class RewardDetail {
        private String description;
        /**
         * The SerializedName annotations let Gson map the snake_case keys group_days, group_id and
         * group_name onto these camelCase fields. The other fields map by their own names.
         */
        @SerializedName("group_days")
        private int groupDays;
        @SerializedName("group_id")
        private int groupId;
        @SerializedName("group_name")
        private String groupName;
        private int growth;
        private int points;

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public int getGroupDays() { return groupDays; }
        public void setGroupDays(int groupDays) { this.groupDays = groupDays; }
        public int getGroupId() { return groupId; }
        public void setGroupId(int groupId) { this.groupId = groupId; }
        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }
        public int getGrowth() { return growth; }
        public void setGrowth(int growth) { this.growth = growth; }
        public int getPoints() { return points; }
        public void setPoints(int points) { this.points = points; }
    }
}
