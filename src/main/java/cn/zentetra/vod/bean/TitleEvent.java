/*
 * Carries one title string in a public field.
 */
package cn.zentetra.vod.bean;

public class TitleEvent {
    public String title;
    public TitleEvent(String title){
        this.title=title;
    }
}
