/*
 * Checks which of three items ItemComparator and ItemComparatorReverse each put first.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class ItemComparatorTest {
    @Test
    public void sortsByThePickedAmountBothWays() {
        List<Item> items = new ArrayList<>();
        items.add(new Item("A", "food", 5, 50, false));
        items.add(new Item("A", "rent", 9, 1, false));
        items.add(new Item("A", "pay", 1, 70, true));
        // The list is sorted in place, so the reverse sort starts from this order and must put
        // "pay" ahead of "food".
        Collections.sort(items, new ItemComparator());
        assertEquals("food", items.get(0).getName());
        Collections.sort(items, new ItemComparatorReverse());
        assertEquals("pay", items.get(0).getName());
    }
}
