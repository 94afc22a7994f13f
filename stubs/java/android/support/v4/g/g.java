/*
 * Stand-in for the support library's SimpleArrayMap under its shrunk name: androidx's
 * SimpleArrayMap does the work.
 */
package android.support.v4.g;

import androidx.collection.SimpleArrayMap;

public class g<K, V> extends SimpleArrayMap<K, V> {

	public g() {
	}

	public g(byte unused) {
	}

	/** The value at the index. */
	public V c(int index) {
		return valueAt(index);
	}

	/** Removes the entry at the index. */
	public V d(int index) {
		return removeAt(index);
	}
}
