package com.elredor.generalStore.utilities;

import vellavex.log.Log;

import gnu.trove.map.hash.THashMap;

/**
 * Class for controlling hashmap behaviour.
 * 
 * At the moment it only decides if an exception should be thrown on
 * remove. Can be used to debug where removes occur.
 * 
 *
 * @param <K>
 * @param <V>
 */
public class ControllableHashMap<K, V> extends THashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private int _controlFlags = 0;

	public static final int FLAG_THROW_EXCEPTION_ON_REMOVE = 1;

	public ControllableHashMap() {
		super();
	}

	/**
	 * Creates a new <code>THashMap</code> instance with the specified capacity
	 * and load factor.
	 * 
	 * @param initialCapacity
	 *            an <code>int</code> value
	 * @param loadFactor
	 *            a <code>float</code> value
	 */
	public ControllableHashMap(final int initialCapacity, final float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	public void removeAt(int index) {
		// Removal fails only while the flag bit is set; otherwise the map behaves like a plain
		// THashMap.
		if (isFlagActive(FLAG_THROW_EXCEPTION_ON_REMOVE)) {
			String keyToRemove = "null";
			// Reads the key from the backing key array before anything is removed, so the message
			// names the rejected key; a null slot is reported as "null".
			Object key = this._set[index];
			if (key != null) {
				keyToRemove = key.toString();
			}
			// Thread dump is written before throwing so the log shows where the remove came from.
			Log.dumpThreads();

			throw new RuntimeException(
					new StringBuilder(
							"remove rejected for this key: ").append(
							keyToRemove).toString());
		}
		else {
			super.removeAt(index);
		}
	}

	public void setFlag(int flag, boolean active) {
		if (active) {
			// Flags are bit masks; several can be combined in one int and set or cleared
			// independently.
			_controlFlags = _controlFlags | flag;
		}
		else {
			// clear the flag bits, keep all others
			_controlFlags = _controlFlags & ~flag;
		}
	}

	private boolean isFlagActive(int flag) {
		// All bits of the given mask must be set, not just any one of them.
		if ((_controlFlags & flag) == flag) {
			return true;
		}
		return false;
	}

}
