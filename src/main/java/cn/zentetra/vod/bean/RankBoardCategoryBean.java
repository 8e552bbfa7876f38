/*
 * A ranking-board category made of an id and a name, with the name never returned as null.
 */
package cn.zentetra.vod.bean;

public class RankBoardCategoryBean {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
