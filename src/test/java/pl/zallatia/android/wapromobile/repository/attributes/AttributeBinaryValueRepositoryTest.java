/*
 * Writes one row into dbo_AttributeValueBinary with the SQL client's own connector and reads it
 * back with AttributeBinaryValueRepository, which must decode the stored bytes into a Bitmap. No
 * dashboard is opened, so the test creates the database directory and the table itself.
 */
package pl.zallatia.android.wapromobile.repository.attributes;

import static org.junit.Assert.assertEquals;

import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Data.SqlClient.DataBaseManager;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zallatia.android.wapromobile.Configuration;

/** Reads a stored binary attribute value back through the real SQL client. */
@RunWith(RobolectricTestRunner.class)
public class AttributeBinaryValueRepositoryTest {

    /** findAll gives each item the image stored in its Value (a 4x4 PNG here). */
    @Test
    public void findAllReadsTheImageFromTheStoredValue() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The parent directory of the database path is made first, so the database file can be
        // created in it.
        app.getDatabasePath(Configuration.getDatabaseName()).getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fully encoded 4x4 PNG, so a width of 4 on the way out shows the bytes were decoded as
        // an image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lower-case hex digits, written into the INSERT as an SQLite blob
        // literal x'…'.
        for (byte b : png.toByteArray())
            hex.append(String.format("%02x", b));
        // With IF NOT EXISTS, a table that is already there is left as it is.
        DataBaseManager.getInstance(app).getDbManager(Configuration.getDatabaseName()).getDbConnector().executeNonQuery(
                "CREATE TABLE IF NOT EXISTS dbo_AttributeValueBinary (AttributeValueBinaryId INTEGER PRIMARY KEY, Description TEXT, FileType TEXT, "
                        + "Size INTEGER, Name TEXT, Thumbnail BLOB, CreateDate DATETIME, Sequence INTEGER, Value BLOB)");
        DataBaseManager.getInstance(app).getDbManager(Configuration.getDatabaseName()).getDbConnector().executeNonQuery(
                "INSERT INTO dbo_AttributeValueBinary (AttributeValueBinaryId, Name, FileType, Size, Sequence, Value) VALUES (9901, 'Zdjęcie', '.png', "
                        + png.size() + ", 1, x'" + hex + "')");

        // No Thumbnail is inserted, so the image read for id 9901 must come from the stored Value.
        Bitmap image = new AttributeBinaryValueRepository(null).findAll(new EntityIdentity("AttributeValueBinaryId", 9901), null, 0, 0).get(0).getThumbnail();
        assertEquals(4, image.getWidth());
    }
}
