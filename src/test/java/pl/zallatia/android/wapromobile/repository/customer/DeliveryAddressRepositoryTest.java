/*
 * Writes a delivery address for customer 9901 through DeliveryAddressRepository, then reads it
 * back by id, as the customer's default, and as existing. The test makes the database directory
 * and table itself, so it runs without the dashboard.
 */
package pl.zallatia.android.wapromobile.repository.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Data.SqlClient.DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress;

/** Saves a delivery address through the real SQL client and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryAddressRepositoryTest {

    @Test
    public void savesAndReadsBackTheDefaultAddress() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getDatabasePath(Configuration.getDatabaseName()).getParentFile().mkdirs();
        DataBaseManager.getInstance(app).getDbManager(Configuration.getDatabaseName()).getDbConnector().executeNonQuery(
                "CREATE TABLE IF NOT EXISTS dbo_DeliveryAddress (DeliveryAddressId INTEGER PRIMARY KEY, CustomerId INTEGER, "
                        + "FirmName TEXT, CountryCode TEXT, PostalCode TEXT, City TEXT, Street TEXT, LocumNumber TEXT, IsDefault BOOL)");
        DeliveryAddressRepository repository = new DeliveryAddressRepository(null);
        // Before the save, the customer must have no address.
        assertFalse(repository.existsDeliveryAddressForCustomer(9901));

        // The address is made with a null id and IsDefault true; modify must give it an id, since
        // that id is then used to find it.
        DeliveryAddress address = new DeliveryAddress(null, 9901, "Hurtownia", "PL", "00-950", "Warszawa", "Długa", "5", true);
        repository.modify(address);

        DeliveryAddress read = (DeliveryAddress) repository.find(new EntityIdentity("DeliveryAddressId", address.getDeliveryAddressId()));
        assertEquals("Warszawa", read.getCity());
        assertEquals("00-950", read.getPostalCode());
        // As the only address and the one marked default, it is what findDefault must return for
        // 9901.
        assertEquals(address.getDeliveryAddressId(), repository.findDefault(9901).getDeliveryAddressId());
        assertTrue(repository.existsDeliveryAddressForCustomer(9901));
    }
}
