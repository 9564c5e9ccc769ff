/*
 * Copies a map into a new insertion-ordered map sorted by value.
 */
package de.bririvan.com_manager.util.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

	/**
	 * Returns a copy of the map whose iteration order follows the values' natural order
	 * (null values last). The given map is not changed.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
		// List.sort is stable. Example: {a=3, b=null, c=1, d=1} gives {c=1, d=1, a=3, b=null}; c
		// and d keep their original order.
		entries.sort(Map.Entry.comparingByValue(Comparator.nullsLast(Comparator.<V>naturalOrder())));

		Map<K, V> sorted = new LinkedHashMap<>();
		for(Map.Entry<K, V> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}

		return sorted;
	}
}
