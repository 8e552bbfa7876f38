/*
 * Empty event class; only its type carries meaning to whoever receives it.
 */
package cn.zentetra.vod.bean;

public class RefreshEvent {
}
