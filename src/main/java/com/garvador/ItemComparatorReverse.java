/*
 * Sorts items by descending value by swapping the operands; equal values yield 0.
 */
package com.garvador;

import java.util.Comparator;

class ItemComparatorReverse implements Comparator<Item> {
    public int compare(Item lhs, Item rhs) {
        if(rhs.getValue() < lhs.getValue())
            return -1;
        if(rhs.getValue() > lhs.getValue())
            return 1;
        return 0;
    }
}
