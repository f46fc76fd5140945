/*
 * Checks that the binary-file ListView shows its items and sends taps to the right callback, and
 * that BinaryFileView accepts each of its menu icons.
 */
package ZallaTia.Controls.BinaryFile;

import static org.junit.Assert.assertEquals;

import ZallaTia.Common.Files.BinaryFile;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Controls.BinaryFile.Views.List.ListView;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.zallatia.android.wapromobile.WaproMobileApplication;

@RunWith(RobolectricTestRunner.class)
public class BinaryFileListViewTest
{
	/**
	 * Builds a list item around a BinaryFile that has an 8x8 thumbnail, so the rows have an image
	 * to show.
	 */
	private static BinaryFileItem item(int id, String name, BinaryFileType type)
	{
		BinaryFile file = new BinaryFile(id, 1, name, type, "/tmp/" + name, ".jpg", null, null, null);
		file.setThumbnail(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		return new BinaryFileItem(file);
	}

	@Test
	public void listsFilesAndReportsTheSelectedOne() throws Exception
	{
		List<String> reported = new ArrayList<String>();
		// The first callback records "selected" and the second records "review", so the assertion
		// below tells which tap reached which callback.
		ListView view = new ListView(RuntimeEnvironment.getApplication(),
				file -> reported.add("selected " + file.getName()), file -> reported.add("review " + file.getName()));
		view.setDataSource(Arrays.asList(item(1, "umowa", BinaryFileType.File), item(2, "sklep", BinaryFileType.Photo)));
		Adapter adapter = view.getAdapter();
		assertEquals(2, adapter.getCount());
		// Position 1 is "sklep", which shows that the data-source order is kept. Child 1 of the
		// row is expected to be the name text.
		ViewGroup row = (ViewGroup)adapter.getView(1, null, view);
		assertEquals("sklep", ((TextView)row.getChildAt(1)).getText().toString());
		// Tapping the whole row goes to the second callback ("review"). Tapping child 2 goes to
		// the first ("selected"), which gives the recorded order.
		row.performClick();
		row.getChildAt(2).performClick();
		assertEquals("[review sklep, selected sklep]", reported.toString());
	}

	/**
	 * Runs under the application class and passes as long as none of the icon setters throws.
	 */
	@Test
	@Config(application = WaproMobileApplication.class)
	public void menuIconsCanBeSet() throws Exception
	{
		BinaryFileView view = new BinaryFileView(RuntimeEnvironment.getApplication());
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		view.setIconAdd(icon);
		view.setIconGoto(icon);
		view.setIconSearch(icon);
		view.setIconCopyMove(icon);
	}
}
