/*
 * Round-trips a text through a ZXing QR encoder and decoder, then checks that QRCodeUtils pulls a
 * named group out of it and rejects text that does not fit the pattern.
 */
package ZallaTia.Controls.BarcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ZallaTia.Controls.BarcodeScanner.Util.QRCodeUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class QRCodeUtilsTest
{
	/**
	 * Two named groups separated by a semicolon, so any matching text needs at least one ";".
	 */
	private static final String Pattern = "(?<Index>[^;]*);(?<SerialNumber>[^;]*)";

	@Test
	public void readsTheTagOfAScannedQrCode() throws Exception
	{
		BitMatrix matrix = new QRCodeWriter().encode("PRD-7;SN-2025-0042", BarcodeFormat.QR_CODE, 200, 200);
		// The matrix is rendered row by row into ARGB pixels, indexed y * width + x, which is the
		// layout RGBLuminanceSource reads.
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))).getText();
		assertEquals("SN-2025-0042", QRCodeUtils.getValueByTag(text, Pattern, "SerialNumber"));
		// This text has no semicolon, so it cannot match the pattern.
		assertFalse(QRCodeUtils.isCodeCorrect("5901234123457", Pattern));
	}
}
