/*
 * Sorts items by ascending value; equal values, and any comparison involving NaN, yield 0.
 */
package com.garvador;

import java.util.Comparator;

class ItemComparator implements Comparator<Item>{

    public int compare(Item lhs, Item rhs) {

        if(lhs.getValue() < rhs.getValue())
            return -1;
        if(lhs.getValue() > rhs.getValue())
            return 1;
        return 0;
    }
}
