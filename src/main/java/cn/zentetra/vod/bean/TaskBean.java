/*
 * Gson maps the daily-task response. Each of the eight keys binds to one field: seven to TaskItem,
 * and view_30m to View30mBean, which adds watch minutes to the same task fields. There are no
 * setters. A task whose key is absent stays null, so each getter's result needs a null check
 * before its status is read.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Today's tasks (user-center/user/daily-tasks). A task that is missing or whose status is not "1"
 * is not offered.
 */
public class TaskBean {

    @SerializedName("sign")
    private TaskItem sign;
    @SerializedName("view_30m")
    private View30mBean view30m;
    @SerializedName("comment")
    private TaskItem comment;
    @SerializedName("danmu")
    private TaskItem danmu;
    @SerializedName("mark")
    private TaskItem mark;
    @SerializedName("favorite")
    private TaskItem favorite;
    @SerializedName("search")
    private TaskItem search;
    @SerializedName("share")
    private TaskItem share;

    public TaskItem getSign() {
        return sign;
    }

    public View30mBean getView30m() {
        return view30m;
    }

    public TaskItem getComment() {
        return comment;
    }

    public TaskItem getDanmu() {
        return danmu;
    }

    public TaskItem getMark() {
        return mark;
    }

    public TaskItem getFavorite() {
        return favorite;
    }

    public TaskItem getSearch() {
        return search;
    }

    public TaskItem getShare() {
        return share;
    }

    /**
     * A daily task: status "1" when offered, finished 1 once done today.
     */
    public static class TaskItem {
        /**
         * Kept as a String, so it must be compared as text; Gson's string reading also accepts a
         * JSON number, so "status":1 arrives as "1".
         */
        @SerializedName("status")
        private String status;
        @SerializedName("title")
        private String title;
        @SerializedName("info")
        private String info;
        @SerializedName("reward")
        private Reward reward;
        /**
         * An int, so an absent key reads 0, which means not yet done.
         */
        @SerializedName("finished")
        private int finished;

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getInfo() {
            return info;
        }

        public Reward getReward() {
            return reward;
        }

        public int getFinished() {
            return finished;
        }
    }

    /**
     * The watching task: watch minutes minutes today; watchedMinutes so far.
     */
    public static class View30mBean extends TaskItem {
        /**
         * Gson also binds the inherited TaskItem fields from the same JSON object, so view_30m
         * carries status, reward and finished beside these counts. Both counts read 0 when absent.
         */
        @SerializedName("minutes")
        private int minutes;
        @SerializedName("watched_minutes")
        private int watchedMinutes;

        public int getMinutes() {
            return minutes;
        }

        public int getWatchedMinutes() {
            return watchedMinutes;
        }
    }

    /**
     * Coins (points) and growth given for a task, as text.
     */
    public static class Reward {
        /**
         * Strings as sent; each is null when its key is absent.
         */
        @SerializedName("points")
        private String points;
        @SerializedName("growth")
        private String growth;

        public String getPoints() {
            return points;
        }

        public String getGrowth() {
            return growth;
        }
    }
}
