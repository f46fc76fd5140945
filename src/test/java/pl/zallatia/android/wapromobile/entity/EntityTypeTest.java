/*
 * Checks that EntityType.getType finds every constant from its own value, gives the known
 * constants for 1, 5 and 14, and gives null for -1.
 */
package pl.zallatia.android.wapromobile.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EntityTypeTest {

	@Test
	public void getTypeMapsEveryValueBack() {
		for (final EntityType type : EntityType.values())
			assertEquals(type, EntityType.getType(type.getValue()));
		assertEquals(EntityType.Customer, EntityType.getType(1));
		assertEquals(EntityType.CustomerContact, EntityType.getType(5));
		assertEquals(EntityType.User, EntityType.getType(14));
		assertNull(EntityType.getType(-1));
	}
}
