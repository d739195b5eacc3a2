package app.backup;

import java.util.Comparator;

/** Sorts {@code String[]} pairs by their second element, descending. */
public final class DescendingPairComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        // Swapped operands give descending order by natural, case-sensitive String order. Each
        // array needs an element at index 1.
        return ((String[]) o2)[1].compareTo(((String[]) o1)[1]);
    }
}
