package com.elvilix.integration;

import java.util.Hashtable;
import java.util.Vector;

public class OMUtils {

	/**
	 * A Hashtable that remembers the order in which its keys were first put.
	 */
	public static class OrderedHash extends Hashtable<Object, Object> {

		private static final long serialVersionUID = 1L;

		private final Vector<Object> orderedKeys = new Vector<Object>();

		public synchronized Object put(Object key, Object value) {
			if (!containsKey(key))
				orderedKeys.addElement(key);
			return super.put(key, value);
		}

		public synchronized void clear() {
			orderedKeys.clear();
			super.clear();
		}

		public Vector getOrderedKeys() {
			return orderedKeys;
		}
	}
}
