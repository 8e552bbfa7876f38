/*
 * Event carrying the chosen playback speed as a string.
 */
package cn.zentetra.vod.bean;

public class SpeedEvent {
    public String speed;

    public SpeedEvent(String speed) {
        this.speed = speed;
    }
}
