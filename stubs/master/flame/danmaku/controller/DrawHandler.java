/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which is not served: only the classes and
 * members the app calls, written from those calls. It is not the library's code.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

/** Holds the callback a DanmakuView reports its drawing life cycle to. */
public class DrawHandler {

    public interface Callback {
        /** The view has loaded its parser's danmaku and can start. */
        void prepared();

        /** Called on every frame tick with the view's timer; the receiver may move the timer. */
        void updateTimer(DanmakuTimer timer);

        /** A danmaku became visible for the first time. */
        void danmakuShown(BaseDanmaku danmaku);

        /** A frame finished with nothing left on screen. */
        void drawingFinished();
    }
}
