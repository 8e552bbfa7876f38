/*
 * Quality-switch callback: implementers must handle switchHd, and onHdChanged defaults to a no-op.
 */
package cn.zentetra.av.play;

public interface HdClickListener {
    void switchHd(String hdLabel);

    default void onHdChanged(String hdLabel) {
	}
}
