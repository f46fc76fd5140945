package ZallaTia.Common.Entity;

import java.util.LinkedHashMap;

/**
 * Field values of one data element of EntityData.
 */
public class EntityDataElement extends LinkedHashMap<EntityField, Object> {

	private static final long serialVersionUID = 1L;

	public Object getValue(final EntityField field) {
		return get(field);
	}

	public Object getFirstValue() {
		return isEmpty() ? null : values().iterator().next();
	}
}
