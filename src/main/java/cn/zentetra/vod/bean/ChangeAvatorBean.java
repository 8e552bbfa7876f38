package cn.zentetra.vod.bean;

/**
 * The answer to an avatar change. The app reads no field of it; the retrofit Gson registers it
 * with EmptyArrayTypeAdapter so that an empty array answer still parses.
 */
public class ChangeAvatorBean {
}
