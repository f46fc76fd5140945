/*
 * Checks the formatting of a range text made of two numbers.
 */
package ZallaTia.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatterTest
{
	@Test
	public void twoAmountsWhereTheFirstIsPartOfTheSecondAreBothFormatted()
	{
		// "5" also appears as text inside "50", and each number is still formatted once, with a
		// comma decimal separator and two decimals.
		assertEquals("5,00 - 50,00", ValueFormatter.tryParseStringWithTwoNumbers("5 - 50"));
	}
}
