/*
 * Event carrying the newly chosen leaderboard order as an int.
 */
package cn.zentetra.vod.bean;

/**
 * 排行榜切换事件
 */
public class RankOrderEvent {

    public int rankOrder;

    public RankOrderEvent(int rankOrder) {
        this.rankOrder = rankOrder;
    }
}
