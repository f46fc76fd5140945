/*
 * Turns a byte count into a short readable string with a B, kB or MB unit, using 1024-based units.
 * The integer methods switch unit only above ten of that unit and truncate the result. The float
 * methods switch above one unit and show one fractional digit in the default locale.
 */
package ZallaTia.Common;

import java.text.NumberFormat;

/**
 *
 * Klasa odpowiedzialna za zamianę ilości bajtów na
 * ładniejsze wartości
 *
 */
public class SizeCalculator {

	private static final int _megaByte = 1048576;
	private static final int _kiloByte = 1024;

	/**
	 * Integer division truncates. For example, 15,000,000 bytes exceeds 10,485,760 and gives
	 * 15000000 / 1048576 = 14.3, shown as "14 MB". Exactly 10,485,760 is not greater, so it falls
	 * through to "10240 kB".
	 */
	public static final String byteToDisplayByte(int howManyBytes) {
		StringBuilder sb = new StringBuilder();
		if (howManyBytes > 10 * _megaByte) {
			sb.append(howManyBytes / _megaByte);
			sb.append(" MB");
		} else if (howManyBytes > 10 * _kiloByte) {
			sb.append(howManyBytes / _kiloByte);
			sb.append(" kB");
		} else {
			sb.append(howManyBytes);
			sb.append(" B");
		}
		return sb.toString();
	}
	
	/**
	 * Uses the same thresholds as byteToDisplayByte, but returns the number at index 0 and the
	 * unit at index 1, with no space between them. The argument is unboxed for the comparisons, so
	 * it must not be null.
	 */
	public static final String[] byteToDisplayByteWithUnit(Integer howManyBytes) {
		String[] units = new String[2];
		if (howManyBytes > 10 * _megaByte) {
			units[0] = new Integer(howManyBytes / _megaByte).toString();
			units[1] = "MB";
		} else if (howManyBytes > 10 * _kiloByte) {
			units[0] = new Integer(howManyBytes / _kiloByte).toString();
			units[1] = "kB";
		} else {
			units[0] = howManyBytes.toString();
			units[1] = "B";
		}
		return units;
	}

	public static final String byteToDisplayFloatByte(int howManyBytes) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
		StringBuilder sb = new StringBuilder();
		// The threshold is one unit here. For example, 1,572,864 bytes is 1.5 MiB, shown as "1.5
		// MB", or "1,5 MB" in a comma-decimal locale. Values up to 1024 stay as whole bytes.
		if (howManyBytes > _megaByte) {
			sb.append(numberFormat.format((float) howManyBytes / (float) _megaByte));
			sb.append(" MB");
		} else if (howManyBytes > _kiloByte) {
			sb.append(numberFormat.format((float) howManyBytes / (float) _kiloByte));
			sb.append(" kB");
		} else {
			sb.append(howManyBytes);
			sb.append(" B");
		}
		return sb.toString();
	}

	public static final String byteToDisplayFloatByte(long howManyBytes) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
		StringBuilder sb = new StringBuilder();
		if (howManyBytes > _megaByte) {
			sb.append(numberFormat.format((float) howManyBytes / (float) _megaByte));
			sb.append(" MB");
		} else if (howManyBytes > _kiloByte) {
			sb.append(numberFormat.format((float) howManyBytes / (float) _kiloByte));
			sb.append(" kB");
		} else {
			sb.append(howManyBytes);
			sb.append(" B");
		}
		return sb.toString();
	}

}
