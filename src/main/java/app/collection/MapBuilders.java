/*
 * Builds an insertion-ordered map from ValuePair entries, so channel answers keep their keys in
 * the order written; an empty array gives an empty map.
 */
package app.collection;

import app.tuple.ValuePair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
    // The map keeps the pairs' order. A repeated key keeps its first place and takes the last value.
    public static Map mapOf(ValuePair[] pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
