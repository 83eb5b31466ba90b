/*
 * Stores key-value pairs flat in one array and deletes a pair by shifting the later pairs down,
 * then clearing the freed tail slots; an odd-length array leaves its last slot outside every pair.
 */
package app.store;

/**
 * Keys and values stored interleaved in keyValues: pair i has its key at 2i and its value at
 * 2i + 1. size counts the pairs.
 */
public final class KeyValueArray {
    public Object[] keyValues;
    public int size;

    public KeyValueArray(Object[] keyValues) {
        this.keyValues = keyValues;
        this.size = keyValues.length / 2;
    }

    // Removes the pair and moves the later pairs down to close the gap.
    public void removeAt(int pair) {
        // Worked case: with size 3 and pair 1, elements 4 and 5 are copied to 2 and 3, then slots
        // 4 and 5 are nulled.
        System.arraycopy(this.keyValues, (pair + 1) << 1, this.keyValues, pair << 1, (this.size - pair - 1) << 1);
        this.size--;
        // Nulling the two freed slots drops stale references beyond size.
        this.keyValues[this.size << 1] = null;
        this.keyValues[(this.size << 1) + 1] = null;
    }
}
