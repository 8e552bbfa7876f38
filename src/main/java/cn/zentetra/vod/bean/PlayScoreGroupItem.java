/*
 * Lets one list mix date headers and history records: the type tells an adapter which of the two
 * payload fields is filled. Instances should come from createHeader or createItem, which pair each
 * type with its matching field.
 */
package cn.zentetra.vod.bean;

/**
 * 功能描述: 多类型列表 Item 数据实体类
 */
public class PlayScoreGroupItem {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private int type;
    // 如果是 Header 则是日期字符串
    private String timeHeader;
    // 如果是 Item 则是具体的历史记录数据
    private PlayScoreBean playScoreBean;

    /**
     * Sets only the type, so both payload fields stay null when this constructor is called
     * directly.
     */
    public PlayScoreGroupItem(int type) {
        this.type = type;
    }

    /**
     * playScoreBean stays null, so getPlayScoreBean must not be used on header rows.
     */
    public static PlayScoreGroupItem createHeader(String timeHeader) {
        PlayScoreGroupItem item = new PlayScoreGroupItem(TYPE_HEADER);
        item.timeHeader = timeHeader;
        return item;
    }

    /**
     * timeHeader stays null on item rows.
     */
    public static PlayScoreGroupItem createItem(PlayScoreBean bean) {
        PlayScoreGroupItem item = new PlayScoreGroupItem(TYPE_ITEM);
        item.playScoreBean = bean;
        return item;
    }

    public int getType() {
        return type;
    }

    public String getTimeHeader() {
        return timeHeader;
    }

    public PlayScoreBean getPlayScoreBean() {
        return playScoreBean;
    }
}
