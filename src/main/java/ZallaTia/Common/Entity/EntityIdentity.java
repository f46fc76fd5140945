/*
 * Composite key of an entity element: column names map to values in insertion order, and equality
 * and hash come from that map, so identities can key hash maps. Adding a name that already exists
 * replaces its value without moving it.
 */
package ZallaTia.Common.Entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key of an entity element: ordered column name to value pairs.
 */
public class EntityIdentity {

	private final Map<String, Object> _keys = new LinkedHashMap<String, Object>();

	public EntityIdentity() {
	}

	public EntityIdentity(final String key, final Object value) {
		addValue(key, value);
	}

	public void addValue(final String key, final Object value) {
		_keys.put(key, value);
	}

	public Map<String, Object> getKeys() {
		return _keys;
	}

	public int size() {
		return _keys.size();
	}

	/**
	 * Map equality ignores order, so keys added in different orders are still equal; adding values
	 * after the identity is used as a map key changes its hash.
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof EntityIdentity && ((EntityIdentity) obj)._keys.equals(_keys);
	}

	@Override
	public int hashCode() {
		return _keys.hashCode();
	}

	@Override
	public String toString() {
		return _keys.toString();
	}
}
