/*
 * Tracks which TitleItem in a list is current, keeping the item's selected flag, the current
 * reference and its index in step; setTitles must be called before either select method.
 */
package cn.zentetra.vod.ui.screen;

import java.util.List;

public class TitleSelector {
    public int currentPos;
    public TitleItem current;
    public List<TitleItem> titles;

    public int getCurrentPos() {
        return currentPos;
    }

    public TitleItem getCurrent() {
        return current;
    }

    public List<TitleItem> getTitles() {
        return titles;
    }

    /**
     * Matches by equals, which TitleItem does not override, so only the same instance matches, and
     * every other item is cleared. If none matches, the first item becomes current and selected
     * while currentPos keeps its old value, so the list must not be empty in that case.
     */
    public void select(TitleItem target) {
        if (target == null) return;
        boolean find = false;
        for (int i = 0; i < titles.size(); i++) {
            TitleItem item = titles.get(i);
            if (item.equals(target)) {
                current = target;
                current.setSelected(true);
                currentPos = i;
                find = true;
            } else item.setSelected(false);
        }
        if (!find) (current = titles.get(0)).setSelected(true);
    }

    /**
     * Leaves other items' flags as they are; each title match is marked selected, and the last
     * match sets current and currentPos.
     */
    public void selectByTitle(String title) {
        for (int i = 0; i < titles.size(); i++) {
            TitleItem item = titles.get(i);
            if (item.getTitle().equals(title)) {
                current = item;
                current.setSelected(true);
                currentPos = i;
            }
        }
    }

    public void setTitles(List<TitleItem> titles) {
        this.titles = titles;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }
}
