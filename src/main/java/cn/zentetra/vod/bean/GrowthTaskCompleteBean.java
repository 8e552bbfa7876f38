/*
 * Models the result of completing a growth task: a message, the growth and points awarded, a
 * TaskInfo naming the task, a UserInfo with the user's group, end time, growth and points, and an
 * optional MemberReward. hasMemberReward only tests member_reward for null, so callers should
 * check it before calling getMemberReward and reading its fields. All other members read or write
 * one field directly, sharing nested objects rather than copying them.
 */
package cn.zentetra.vod.bean;

public class GrowthTaskCompleteBean {
    private MemberReward member_reward;
    private String msg;
    /**
     * reward_growth and reward_points at this level are separate from UserInfo's user_growth and
     * user_points; nothing here adds one to the other.
     */
    private int reward_growth;
    private int reward_points;
    /**
     * Object-valued like user and member_reward, so it stays null until set.
     */
    private TaskInfo task_info;
    private UserInfo user;

    /**
     * Group change from a reward: original_group_id, reward_group_id and actual_group_id are three
     * separate ids, stored as given with no check that the actual id matches either of the others.
     */
    public static class MemberReward {
        private int actual_group_id;
        private String actual_group_name;
        /**
         * A long kept as given; no time unit or conversion is applied here.
         */
        private long end_time;
        /**
         * Written by setExtended and setUpgraded and read by isExtended and isUpgraded; the is_
         * prefix appears only in the field names.
         */
        private boolean is_extended;
        private boolean is_upgraded;
        private int original_group_id;
        private int reward_group_days;
        private int reward_group_id;
        private String reward_group_name;

        public int getActualGroupId() {
            return this.actual_group_id;
        }

        public String getActualGroupName() {
            return this.actual_group_name;
        }

        public long getEndTime() {
            return this.end_time;
        }

        public int getOriginalGroupId() {
            return this.original_group_id;
        }

        public int getRewardGroupDays() {
            return this.reward_group_days;
        }

        public int getRewardGroupId() {
            return this.reward_group_id;
        }

        public String getRewardGroupName() {
            return this.reward_group_name;
        }

        public boolean isExtended() {
            return this.is_extended;
        }

        public boolean isUpgraded() {
            return this.is_upgraded;
        }

        public void setActualGroupId(int actualGroupId) {
            this.actual_group_id = actualGroupId;
        }

        public void setActualGroupName(String actualGroupName) {
            this.actual_group_name = actualGroupName;
        }

        public void setEndTime(long endTime) {
            this.end_time = endTime;
        }

        public void setExtended(boolean extended) {
            this.is_extended = extended;
        }

        public void setUpgraded(boolean upgraded) {
            this.is_upgraded = upgraded;
        }

        public void setOriginalGroupId(int originalGroupId) {
            this.original_group_id = originalGroupId;
        }

        public void setRewardGroupDays(int rewardGroupDays) {
            this.reward_group_days = rewardGroupDays;
        }

        public void setRewardGroupId(int rewardGroupId) {
            this.reward_group_id = rewardGroupId;
        }

        public void setRewardGroupName(String rewardGroupName) {
            this.reward_group_name = rewardGroupName;
        }
    }

    /**
     * Holds four of the task fields that GrowthTaskBean.TaskItem also has, under the same field
     * names.
     */
    public static class TaskInfo {
        private int condition_type;
        private String task_desc;
        private int task_id;
        private String task_name;

        public int getConditionType() {
            return this.condition_type;
        }

        public String getTaskDesc() {
            return this.task_desc;
        }

        public int getTaskId() {
            return this.task_id;
        }

        public String getTaskName() {
            return this.task_name;
        }

        public void setConditionType(int conditionType) {
            this.condition_type = conditionType;
        }

        public void setTaskDesc(String taskDesc) {
            this.task_desc = taskDesc;
        }

        public void setTaskId(int taskId) {
            this.task_id = taskId;
        }

        public void setTaskName(String taskName) {
            this.task_name = taskName;
        }
    }

    /**
     * User snapshot with group id, end time, growth and points; user_end_time is a long like
     * MemberReward.end_time, and the two are not compared here.
     */
    public static class UserInfo {
        private int group_id;
        private long user_end_time;
        private int user_growth;
        private int user_points;

        public int getGroupId() {
            return this.group_id;
        }

        public long getUserEndTime() {
            return this.user_end_time;
        }

        public int getUserGrowth() {
            return this.user_growth;
        }

        public int getUserPoints() {
            return this.user_points;
        }

        public void setGroupId(int groupId) {
            this.group_id = groupId;
        }

        public void setUserEndTime(long userEndTime) {
            this.user_end_time = userEndTime;
        }

        public void setUserGrowth(int userGrowth) {
            this.user_growth = userGrowth;
        }

        public void setUserPoints(int userPoints) {
            this.user_points = userPoints;
        }
    }

    public MemberReward getMemberReward() {
        return this.member_reward;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRewardGrowth() {
        return this.reward_growth;
    }

    public int getRewardPoints() {
        return this.reward_points;
    }

    public TaskInfo getTaskInfo() {
        return this.task_info;
    }

    /**
     * Returns the stored object itself, or null if none was set.
     */
    public UserInfo getUser() {
        return this.user;
    }

    /**
     * False when no reward object was set or the setter received null; it checks presence only,
     * not whether the reward's fields are filled.
     */
    public boolean hasMemberReward() {
        return this.member_reward != null;
    }

    public void setMemberReward(MemberReward mMemberReward) {
        this.member_reward = mMemberReward;
    }

    public void setMsg(String mMsg) {
        this.msg = mMsg;
    }

    public void setRewardGrowth(int rewardGrowth) {
        this.reward_growth = rewardGrowth;
    }

    public void setRewardPoints(int rewardPoints) {
        this.reward_points = rewardPoints;
    }

    public void setTaskInfo(TaskInfo mTaskInfo) {
        this.task_info = mTaskInfo;
    }

    public void setUser(UserInfo mUser) {
        this.user = mUser;
    }
}
