/*
 * Tracks pager scroll progress and turns it into attach, detach, fade-in and fade-out callbacks
 * for a Listener. The pager feeds it setScrollState, onPageScrolled and setCurrentPage.
 * attachedPages and pageAlphas record what was last reported, so idle passes only re-fade pages
 * that are not already at alpha 1. setPageCount must be called first, since it sets the loop bound
 * and clears both maps.
 */
package app.popup;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class PageScroller {
    public int pageCount;
    public int lastPage;
    public int currentPage;
    /**
     * Scroll states as compared below are 0 for idle and 1 for dragging. The infinite flag
     * bypasses both fade methods' conditions.
     */
    public int scrollState;
    public float positionOffset;
    public boolean infinite;
    public SparseBooleanArray attachedPages = new SparseBooleanArray();
    public SparseArray<Float> pageAlphas = new SparseArray<>();

    public Listener listener;

    public final void attachPage(int index) {
        if (listener != null) {
            listener.onPageAttached(index, pageCount);
        }
        attachedPages.put(index, true);
    }

    /**
     * Reports index and stores its alpha as 1 - positionOffset, so an offset of 0.25 records 0.75.
     * It acts only for the current page, while dragging, in infinite mode or when forced.
     */
    public final void fadeInPage(int index, float positionOffset, boolean settling, boolean force) {
        // scroll state 1: dragging
        if (infinite || index == currentPage || scrollState == 1 || force) {
            if (listener != null) {
                listener.onPageFadeIn(index, pageCount, positionOffset, settling);
            }
            pageAlphas.put(index, 1 - positionOffset);
        }
    }

    /**
     * Stores positionOffset itself as the alpha. Besides the fade-in triggers, it also fires for
     * lastPage and for a neighbour of the current page whose stored alpha is not 1, where a
     * missing entry counts as 0.
     */
    public final void fadeOutPage(int index, float positionOffset, boolean settling, boolean force) {
        // scroll state 1: dragging
        if (infinite || index == lastPage || scrollState == 1 || ((index == currentPage - 1 || index == currentPage + 1) && pageAlphas.get(index, 0f) != 1) || force) {
            if (listener != null) {
                listener.onPageFadeOut(index, pageCount, positionOffset, settling);
            }
            pageAlphas.put(index, positionOffset);
        }
    }

    public final void detachPage(int index) {
        if (listener != null) {
            listener.onPageDetached(index, pageCount);
        }
        attachedPages.put(index, false);
    }

    public void setScrollState(int state) {
        scrollState = state;
    }

    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        // pos combines the page and its fraction, so page 2 at offset 0.4 gives 2.4. Comparing pos
        // with the previous pos, kept in the positionOffset field, gives the scroll direction.
        float pos = index + positionOffset;
        boolean scrollRight = this.positionOffset <= pos;
        int diff = 1;
        // scroll state 0: idle
        if (scrollState == 0) {
            for (int i = 0; i < pageCount; i++) {
                if (i != currentPage) {
                    if (!attachedPages.get(i))
                        attachPage(i);
                    if (pageAlphas.get(i, 0f) != 1) {
                        fadeOutPage(i, 1, false, true);
                    }
                }
            }
            fadeInPage(currentPage, 1, false, true);
            detachPage(currentPage);
        } else {
            // An unchanged position produces no callbacks and skips updating the stored pos.
            if (pos == this.positionOffset) return;

            // leftPage is the page being revealed, normally index + 1. When the scroll reaches an
            // exact page boundary while moving right, it points at index - 1 and takes the diff ==
            // 0 branch.
            int leftPage = index + 1;
            if (positionOffset == 0 && scrollRight) {
                leftPage = index - 1;
                diff = 0;
            }

            int i = 0;
            while (i < pageCount) {
                // Pages other than the two in motion are pushed to alpha 1, so stale partial fades
                // do not linger.
                if (!(i == index || i == leftPage) && pageAlphas.get(i, 0f) != 1) {
                    fadeOutPage(i, 1, scrollRight, true);
                }
                i++;
            }
            if (diff != 0) {
                // Moving right passes the raw offset to both calls. Moving left passes 1 - offset
                // to both, so an offset of 0.3 hands 0.7 to each.
                if (scrollRight) {
                    fadeOutPage(index, positionOffset, true, false);
                    fadeInPage(leftPage, positionOffset, true, false);
                } else {
                    float reverseAlpha = 1 - positionOffset;
                    fadeOutPage(leftPage, reverseAlpha, false, false);
                    fadeInPage(index, reverseAlpha, false, false);
                }
            } else {
                float reverseAlpha = 1 - positionOffset;
                fadeOutPage(leftPage, reverseAlpha, true, false);
                fadeInPage(index, reverseAlpha, true, false);
            }
        }
        this.positionOffset = pos;
    }

    /**
     * Remembers the previous page for fadeOutPage, detaches the new page, and attaches every other
     * page not yet attached.
     */
    public void setCurrentPage(int page) {
        lastPage = currentPage;
        currentPage = page;
        detachPage(page);
        for (int i = 0; i < pageCount; i++) {
            if (i != currentPage && !attachedPages.get(i))
                attachPage(i);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Resets both maps, so all earlier attach and alpha records are dropped.
     */
    public void setPageCount(int count) {
        pageCount = count;
        attachedPages.clear();
        pageAlphas.clear();
    }

    public interface Listener {
        void onPageAttached(int position, int total);

        void onPageDetached(int position, int total);

        void onPageFadeIn(int position, int total, float positionOffset, boolean settling);

        void onPageFadeOut(int position, int total, float positionOffset, boolean settling);
    }
}
