package com.garvador.itemtouchhelper;

/**
 * A row that shows when it is picked up for a drag and when it is put down.
 */
public interface ItemTouchHelperViewHolder {

    /** The drag of this row started. */
    void onItemSelected();

    /** The drag of this row ended. */
    void onItemClear();
}
