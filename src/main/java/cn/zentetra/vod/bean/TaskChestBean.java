/*
 * Holds task chest data: a list of chests, an on/off flag and a count of completed tasks, with
 * each ChestItem holding one chest's progress, claim state, icons, rewards and ordering values.
 * Both classes only store and return fields and compute nothing, so what a caller reads is exactly
 * what was last set.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class TaskChestBean {
    /**
     * Stays null until setChests is called, because no default list is created; getChests returns
     * the same list instance that was set.
     */
    private List<ChestItem> chests;
    private boolean enabled;
    /**
     * Kept in snake_case like the other fields while its accessors use camelCase, so anything that
     * maps fields by name sees total_completed_tasks.
     */
    private int total_completed_tasks;

    public List<ChestItem> getChests() {
        return chests;
    }

    public int getTotalCompletedTasks() {
        return total_completed_tasks;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChests(List<ChestItem> chests) {
        this.chests = chests;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTotalCompletedTasks(int total_completed_tasks) {
        this.total_completed_tasks = total_completed_tasks;
    }


    /**
     * Nothing here links the flags to the counters: can_claim is not derived from current_progress
     * reaching required_count, and claimed is not checked against can_claim.
     */
    public static class ChestItem {
        private boolean can_claim;
        private String chest_type;
        private boolean claimed;
        /**
         * Progress is stored as a raw count beside required_count, so a fraction must be worked
         * out by the caller, for example 3 of 5 gives 0.6.
         */
        private int current_progress;
        /**
         * One icon for each chest state, so a caller can pick between icon_closed and icon_open
         * from the claimed flag.
         */
        private String icon_closed;
        private String icon_open;
        private int id;
        private String name;
        private int required_count;
        /**
         * The reward counts default to 0 when they are never set, so a chest with no membership
         * reward reads 0 days and group id 0.
         */
        private int reward_gold;
        private int reward_growth;
        private int reward_member_days;
        private int reward_member_group_id;
        /**
         * Only stored here; the chests list is not reordered by this value.
         */
        private int sort;
        private String task_category;

        public void setRewardMemberDays(int reward_member_days) {
            this.reward_member_days = reward_member_days;
        }

        public void setRewardMemberGroupId(int reward_member_group_id) {
            this.reward_member_group_id = reward_member_group_id;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public void setTaskCategory(String task_category) {
            this.task_category = task_category;
        }

        public String getChestType() {
            return chest_type;
        }

        public int getCurrentProgress() {
            return current_progress;
        }

        public String getIconClosed() {
            return icon_closed;
        }

        public String getIconOpen() {
            return icon_open;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getRequiredCount() {
            return required_count;
        }

        public int getRewardGold() {
            return reward_gold;
        }

        public int getRewardGrowth() {
            return reward_growth;
        }

        public int getRewardMemberDays() {
            return reward_member_days;
        }

        public int getRewardMemberGroupId() {
            return reward_member_group_id;
        }

        public int getSort() {
            return sort;
        }

        public String getTaskCategory() {
            return task_category;
        }

        /**
         * Returns the stored flag as is, without recomputing it from progress.
         */
        public boolean isCanClaim() {
            return can_claim;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public void setCanClaim(boolean can_claim) {
            this.can_claim = can_claim;
        }

        public void setChestType(String chest_type) {
            this.chest_type = chest_type;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }

        public void setCurrentProgress(int current_progress) {
            this.current_progress = current_progress;
        }

        public void setIconClosed(String icon_closed) {
            this.icon_closed = icon_closed;
        }

        public void setIconOpen(String icon_open) {
            this.icon_open = icon_open;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRequiredCount(int required_count) {
            this.required_count = required_count;
        }

        public void setRewardGold(int reward_gold) {
            this.reward_gold = reward_gold;
        }

        public void setRewardGrowth(int reward_growth) {
            this.reward_growth = reward_growth;
        }
    }
}
