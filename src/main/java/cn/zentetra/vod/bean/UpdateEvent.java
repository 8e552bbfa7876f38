/*
 * Wraps one boolean, isScroll, which is set at construction and stays publicly readable and
 * writable.
 */
package cn.zentetra.vod.bean;

public class UpdateEvent {

    public boolean isScroll=false;

    public UpdateEvent(boolean isScroll){
        this.isScroll=isScroll;
    }
}
