/*
 * Pairs a ranking board with its entries; both getters return null when the payload omits them.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class RankBoardDetailBean {
    private RankBoardBean board;
    private java.util.List<RankBoardEntryBean> list;

    public RankBoardBean getBoard() {
        return board;
    }

    public List<RankBoardEntryBean> getList() {
        return list;
    }
}
