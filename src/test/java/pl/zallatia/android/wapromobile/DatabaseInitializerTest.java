package pl.zallatia.android.wapromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Data.SqlClient.DataBaseManager;
import ZallaTia.Replication.DBExecutor;
import ZallaTia.SQLite3.SQLite3;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zallatia.android.wapromobile.activity.common.SplashScreenActivity;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.repository.customer.CustomerRepository;
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository;
import pl.zallatia.android.wapromobile.repository.product.ProductRepository;
import pl.zallatia.android.wapromobile.synchronize.Updater;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** The local database: built from the schema script for a business install, copied from the demo asset at start. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseInitializerTest {

    /** The script stops at its first failing statement, so every object made means every statement ran. */
    @Test
    public void schemaBuildsANewBusinessDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String schema;
        try (InputStream in = app.getResources().openRawResource(R.raw.db_schema)) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int creates = 0;
        for (Matcher m = Pattern.compile("(?m)^CREATE (TABLE|TRIGGER|INDEX|VIEW) ").matcher(schema); m.find(); )
            creates++;
        try {
            new DatabaseInitializer(app).createDatabase("business.sqlite", false);
            DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get(); // the script version is written on the write thread
            Object made = DataBaseManager.getInstance(app).getDbManager(Configuration.getDatabaseName()).getDbConnector()
                    .executeScalar("SELECT COUNT(*) FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'");
            assertEquals(creates, ((Number) made).intValue());
        } finally {
            SQLite3.getInstance().close(); // this test's own database; the next start opens the app's
        }
    }

    @Test
    public void repositoriesReadTheDemoDatabase() throws Exception {
        assertNotNull(UserSteps.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
        assertEquals("Sklep Pod Lipą", ((Customer) new CustomerRepository(null).find(new EntityIdentity("CustomerId", 1))).getName());
        assertEquals("Chleb żytni", ((Product) new ProductRepository(null).find(new EntityIdentity("ProductId", 4))).getName());
        assertEquals("FV/1/06/2025", ((Document) new DocumentRepository(null).find(new EntityIdentity("DocumentId", 1))).getNumber());
    }

    /** An older database without a table that the update script alters: the update ends with an error, not as done. */
    @Test
    public void updateOfADatabaseWithoutAnAlteredTableFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            new DatabaseInitializer(app).createDatabase(false);
            DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get();
            DatabaseQueryHelper.ExecuteUpdate("DROP TABLE SynchInfo");
            assertThrows(IOException.class, Updater::updateDataBase);
        } finally {
            SQLite3.getInstance().close();
        }
    }
}
