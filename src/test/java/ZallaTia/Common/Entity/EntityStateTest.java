/*
 * Checks how an entity's state follows its setters, and how an EntityIdentity becomes a SQL where
 * clause with bound parameters through a minimal repository subclass.
 */
package ZallaTia.Common.Entity;

import static org.junit.Assert.assertEquals;

import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Data.DbType;
import ZallaTia.Data.SqlClient.DbParameter;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.unit.Unit;
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository;

@RunWith(RobolectricTestRunner.class)
public class EntityStateTest {

	@Test
	public void stateFollowsSetters() throws Exception {
		Unit unit = new Unit(new Entity(EntityType.Unit.getValue()));
		unit.setName("szt");
		// A fresh entity stays New after a setter call.
		assertEquals(EntityState.New, unit.getState());
		unit.setState(EntityState.Unchanged);
		unit.setName("kg");
		// Only an Unchanged entity moves to Changed when a value is set. A Deleted one keeps its
		// state, as the next step shows.
		assertEquals(EntityState.Changed, unit.getState());
		unit.setState(EntityState.Deleted);
		unit.setName("m");
		assertEquals(EntityState.Deleted, unit.getState());
	}

	@Test
	public void identityBecomesLookupKey() {
		EntityIdentity identity = new EntityIdentity("UnitId", 5);
		identity.addValue("Name", "kg");
		List<DbParameter> parameters = new ArrayList<DbParameter>();
		// Each identity value adds one "name = @name" condition joined by "and", in the order the
		// values were added, starting with the key column.
		String sql = new KeyRepository().where(identity, parameters);
		assertEquals("select * from dbo_Unit where UnitId = @UnitId and Name = @Name", sql);
		// The key value 5 is an int, so its parameter gets DbType.Integer.
		assertEquals(DbType.Integer, parameters.get(0).getType());
		assertEquals("@Name", parameters.get(1).getName());
		// The anonymous subclass has a different runtime class, yet it still equals an identity
		// with the same key and values.
		assertEquals(identity, new EntityIdentity("UnitId", 5) {{ addValue("Name", "kg"); }});
	}

	/**
	 * Gives the test a way to call bindParameters. The abstract members are stubbed because these
	 * tests never use them.
	 */
	private static class KeyRepository extends BaseDbEntityRepository<EntityElement> {
		KeyRepository() {
			super(new RepositoryIdentity(0));
		}

		String where(EntityIdentity identity, List<DbParameter> parameters) {
			return bindParameters("select * from dbo_Unit", identity, parameters);
		}

		@Override
		public EntityElement find(EntityIdentity identity) {
			return null;
		}

		@Override
		public EntityElement modify(EntityElement item) {
			return item;
		}

		@Override
		public SparseArray<IEntityElement> getEntityCollection() {
			return null;
		}
	}
}
