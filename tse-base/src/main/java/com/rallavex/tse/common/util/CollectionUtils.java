/*
 * Adds Map helpers and list and map factories to the scheduler framework's collection helpers,
 * which it inherits unchanged.
 */
package com.rallavex.tse.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Null-safe collection helpers; those of collections come from the scheduler framework's.
 */
public class CollectionUtils extends com.rallavex.starmap.common.utils.CollectionUtils {

    /**
     * Defined as the negation of the inherited isNotEmpty(Map), so the two always give opposite
     * answers, null included.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return !isNotEmpty(map);
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }
}
