package com.torrotix.commons.util.weighted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts items by their weights.
 */
public class Weighted {

    public Weighted() {
    }

    /**
     * Sorts the list in place by the weight of each item, in the order of the weight comparator;
     * each weight is computed once. Items of equal weight keep their order.
     */
    public <W, T> void sort(List<T> items, WeightFunction<? extends W, ? super T> weightFunction,
            final Comparator<? super W> weightComparator) {
        List<Object[]> weighted = new ArrayList<Object[]>(items.size());
        for (T item : items) {
            weighted.add(new Object[] {weightFunction.weight(item), item});
        }
        Collections.sort(weighted, new Comparator<Object[]>() {
            @SuppressWarnings("unchecked")
            public int compare(Object[] a, Object[] b) {
                return weightComparator.compare((W) a[0], (W) b[0]);
            }
        });
        for (int i = 0; i < weighted.size(); i++) {
            @SuppressWarnings("unchecked")
            T item = (T) weighted.get(i)[1];
            items.set(i, item);
        }
    }
}
