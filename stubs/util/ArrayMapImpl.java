package util;

import androidx.collection.ArrayMap;

/** Stand-in for the image library's ArrayMap subclass (renamed library piece); hands on to ArrayMap. */
public final class ArrayMapImpl<K, V> extends ArrayMap<K, V> {
}
