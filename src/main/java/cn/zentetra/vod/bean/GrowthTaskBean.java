/*
 * Models a user's growth-task screen: the user's current group, growth, points and membership
 * days, a ProfileCompletion block of four flags, and a list of TaskItem entries. Each TaskItem
 * carries its condition, progress, completed and received flags, rewards and profile-field lists,
 * plus an optional MemberRewardPreview. hasRewardGroup is the only member with logic; every other
 * member reads or writes one field as is, so setters and getters share lists and nested objects
 * rather than copying them. Field names use snake_case and accessors use camelCase, so any
 * field-based JSON mapping binds to the field names.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class GrowthTaskBean {
    /**
     * A primitive boolean, so it reads false until set; the getter is isHasEverBeenMember.
     */
    private boolean has_ever_been_member;
    /**
     * Object-valued, so getProfileCompletion returns null until set; callers must check before
     * reading its flags.
     */
    private ProfileCompletion profile_completion;
    /**
     * Order is whatever the list was given in; task_sort on each item is stored but never used to
     * sort here.
     */
    private List<TaskItem> tasks;
    /**
     * user_group_id and user_group_name are stored separately; nothing here checks they agree.
     */
    private int user_group_id;
    private String user_group_name;
    /**
     * Growth, member days and points are plain ints with no range checks, so negative values pass
     * through as set.
     */
    private int user_growth;
    private int user_member_days;
    private int user_points;

    /**
     * Preview attached to a TaskItem; its days, group id, group name and type are stored as given
     * and not compared with the task's reward_group_* fields.
     */
    public static class MemberRewardPreview {
        private int days;
        private int group_id;
        private String group_name;
        private String type;

        public int getDays() {
            return this.days;
        }

        public int getGroupId() {
            return this.group_id;
        }

        public String getGroupName() {
            return this.group_name;
        }

        public String getType() {
            return this.type;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public void setGroupId(int groupId) {
            this.group_id = groupId;
        }

        public void setGroupName(String groupName) {
            this.group_name = groupName;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Four flags, one per profile field, each false until set because they are primitives.
     */
    public static class ProfileCompletion {
        private boolean user_email;
        private boolean user_nick_name;
        private boolean user_phone;
        private boolean user_portrait;

        public boolean isUserEmail() {
            return this.user_email;
        }

        public boolean isUserNickName() {
            return this.user_nick_name;
        }

        public boolean isUserPhone() {
            return this.user_phone;
        }

        public boolean isUserPortrait() {
            return this.user_portrait;
        }

        public void setUserEmail(boolean userEmail) {
            this.user_email = userEmail;
        }

        public void setUserNickName(boolean userNickName) {
            this.user_nick_name = userNickName;
        }

        public void setUserPhone(boolean userPhone) {
            this.user_phone = userPhone;
        }

        public void setUserPortrait(boolean userPortrait) {
            this.user_portrait = userPortrait;
        }
    }

    /**
     * One task. current_progress and condition_value are stored side by side without a computed
     * ratio. is_completed and is_received are independent flags, so this class lets a task be
     * received without being completed.
     */
    public static class TaskItem {
        /**
         * condition_type and condition_value are plain ints; this class does not interpret their
         * meaning.
         */
        private int condition_type;
        private int condition_value;
        /**
         * create_time and update_time are longs; no unit or conversion is applied here.
         */
        private long create_time;
        private int current_progress;
        /**
         * Read through isCompleted() and written through setIsCompleted(); the two names differ in
         * form.
         */
        private boolean is_completed;
        private boolean is_received;
        /**
         * May be null; hasRewardGroup does not look at it.
         */
        private MemberRewardPreview member_reward_preview;
        private int package_id;
        private String package_name;
        /**
         * An int set directly; nothing here computes it from the profile_fields_* lists.
         */
        private int profile_completion_percentage;
        /**
         * A single String, kept separately from the three List fields below it; no parsing links
         * them.
         */
        private String profile_fields;
        /**
         * The completed, required and uncompleted field lists are independent; nothing here checks
         * that completed plus uncompleted equals required.
         */
        private List<String> profile_fields_completed;
        private List<String> profile_fields_required;
        private List<String> profile_fields_uncompleted;
        /**
         * These three fields together decide hasRewardGroup.
         */
        private int reward_group_days;
        private int reward_group_id;
        private String reward_group_name;
        private int reward_growth;
        private int reward_points;
        private String task_desc;
        private int task_id;
        private String task_name;
        private int task_sort;
        /**
         * task_status is a separate int from is_completed and is_received; no mapping between them
         * exists here.
         */
        private int task_status;
        private long update_time;

        /**
         * True only when id and days are both above zero and the name is neither null nor empty.
         * Example: id 3, days 7 and name "VIP" give true; days 0 gives false; name "" gives false;
         * a name of one space gives true, since isEmpty does not trim. The null check runs before
         * isEmpty, so a null name returns false instead of throwing.
         */
        public boolean hasRewardGroup() {
            if (this.reward_group_id > 0 && this.reward_group_days > 0 && this.reward_group_name != null) {
                return !this.reward_group_name.isEmpty();
            }
            return false;
        }

        public void setConditionType(int conditionType) {
            this.condition_type = conditionType;
        }

        public void setConditionValue(int conditionValue) {
            this.condition_value = conditionValue;
        }

        public void setCreateTime(long createTime) {
            this.create_time = createTime;
        }

        public void setCurrentProgress(int currentProgress) {
            this.current_progress = currentProgress;
        }

        public void setIsCompleted(boolean isCompleted) {
            this.is_completed = isCompleted;
        }

        public void setIsReceived(boolean isReceived) {
            this.is_received = isReceived;
        }

        /**
         * Stores the given preview object itself; passing null clears it.
         */
        public void setMemberRewardPreview(MemberRewardPreview mMemberRewardPreview) {
            this.member_reward_preview = mMemberRewardPreview;
        }

        public void setPackageId(int packageId) {
            this.package_id = packageId;
        }

        public void setPackageName(String packageName) {
            this.package_name = packageName;
        }

        public void setProfileCompletionPercentage(int profileCompletionPercentage) {
            this.profile_completion_percentage = profileCompletionPercentage;
        }

        public void setProfileFields(String profileFields) {
            this.profile_fields = profileFields;
        }

        public void setProfileFieldsCompleted(List<String> profileFieldsCompleted) {
            this.profile_fields_completed = profileFieldsCompleted;
        }

        public void setProfileFieldsRequired(List<String> profileFieldsRequired) {
            this.profile_fields_required = profileFieldsRequired;
        }

        public void setProfileFieldsUncompleted(List<String> profileFieldsUncompleted) {
            this.profile_fields_uncompleted = profileFieldsUncompleted;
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

        public void setRewardGrowth(int rewardGrowth) {
            this.reward_growth = rewardGrowth;
        }

        public void setRewardPoints(int rewardPoints) {
            this.reward_points = rewardPoints;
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

        public void setTaskSort(int taskSort) {
            this.task_sort = taskSort;
        }

        public void setTaskStatus(int taskStatus) {
            this.task_status = taskStatus;
        }

        public void setUpdateTime(long updateTime) {
            this.update_time = updateTime;
        }

        public int getConditionType() {
            return this.condition_type;
        }

        public int getConditionValue() {
            return this.condition_value;
        }

        public long getCreateTime() {
            return this.create_time;
        }

        public int getCurrentProgress() {
            return this.current_progress;
        }

        public MemberRewardPreview getMemberRewardPreview() {
            return this.member_reward_preview;
        }

        public int getPackageId() {
            return this.package_id;
        }

        public String getPackageName() {
            return this.package_name;
        }

        public int getProfileCompletionPercentage() {
            return this.profile_completion_percentage;
        }

        public String getProfileFields() {
            return this.profile_fields;
        }

        /**
         * Returns the stored list itself, so changes a caller makes to it show in this task.
         */
        public List<String> getProfileFieldsCompleted() {
            return this.profile_fields_completed;
        }

        public List<String> getProfileFieldsRequired() {
            return this.profile_fields_required;
        }

        public List<String> getProfileFieldsUncompleted() {
            return this.profile_fields_uncompleted;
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

        public int getRewardGrowth() {
            return this.reward_growth;
        }

        public int getRewardPoints() {
            return this.reward_points;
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

        public int getTaskSort() {
            return this.task_sort;
        }

        public int getTaskStatus() {
            return this.task_status;
        }

        public long getUpdateTime() {
            return this.update_time;
        }

        public boolean isCompleted() {
            return this.is_completed;
        }

        public boolean isReceived() {
            return this.is_received;
        }
    }

    public ProfileCompletion getProfileCompletion() {
        return this.profile_completion;
    }

    /**
     * Returns the stored list, or null if none was set; no empty default is substituted.
     */
    public List<TaskItem> getTasks() {
        return this.tasks;
    }

    public int getUserGroupId() {
        return this.user_group_id;
    }

    public String getUserGroupName() {
        return this.user_group_name;
    }

    public int getUserGrowth() {
        return this.user_growth;
    }

    public int getUserMemberDays() {
        return this.user_member_days;
    }

    public int getUserPoints() {
        return this.user_points;
    }

    public boolean isHasEverBeenMember() {
        return this.has_ever_been_member;
    }

    public void setHasEverBeenMember(boolean hasEverBeenMember) {
        this.has_ever_been_member = hasEverBeenMember;
    }

    public void setProfileCompletion(ProfileCompletion mProfileCompletion) {
        this.profile_completion = mProfileCompletion;
    }

    public void setTasks(List<TaskItem> mTasks) {
        this.tasks = mTasks;
    }

    public void setUserGroupId(int userGroupId) {
        this.user_group_id = userGroupId;
    }

    public void setUserGroupName(String userGroupName) {
        this.user_group_name = userGroupName;
    }

    public void setUserGrowth(int userGrowth) {
        this.user_growth = userGrowth;
    }

    public void setUserMemberDays(int userMemberDays) {
        this.user_member_days = userMemberDays;
    }

    public void setUserPoints(int userPoints) {
        this.user_points = userPoints;
    }
}
