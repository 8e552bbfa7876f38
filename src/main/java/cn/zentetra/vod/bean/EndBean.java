/*
 * Wraps one text string set by the constructor; setText can replace it later.
 */
package cn.zentetra.vod.bean;

public class EndBean {
    private String text;

    public EndBean(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
