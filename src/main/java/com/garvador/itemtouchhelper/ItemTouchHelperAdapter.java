package com.garvador.itemtouchhelper;

/**
 * An adapter whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {

    /** A dragged row passed its neighbour; returns true when the move is taken. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** A swipe removed the row at this position. */
    void onItemDismiss(int position);
}
