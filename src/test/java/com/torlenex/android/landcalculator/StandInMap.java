package com.torlenex.android.landcalculator;

import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;
import java.util.List;

/** Reads what the Google Maps stand-in keeps on its map (markers, lines, overlays) in private fields. */
final class StandInMap {

	@SuppressWarnings("unchecked")
	static <T> List<T> onMap(GoogleMap map, String field) throws Exception {
		return (List<T>) get(map, field);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
