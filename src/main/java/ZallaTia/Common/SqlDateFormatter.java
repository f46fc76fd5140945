package ZallaTia.Common;

import android.annotation.SuppressLint;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Klasa {@link SqlDateFormatter} jest odpowiedzialna za parsowanie i formatowanie
 * wartości daty i czasu zwracanych przez SQLite.
 */
@SuppressLint("SimpleDateFormat")
public final class SqlDateFormatter {

	// Formaty daty i czasu używane przez SQLite
	public final static String DateTimePattern = "yyyy-MM-dd HH:mm:ss.SSS";
	public final static String DatePattern = "yyyy-MM-dd";
	public final static String TimePattern = "HH:mm:ss.SSS";
	
	// Długości różnych wersji formatu daty i czasu używane przez SQLite
	public final static int DateTimeLength = 23;
	public final static int DateLength = 10;
	public final static int TimeLength = 12;
	
	// Obiekty do parsowania daty i czasu używane przez SQLite
	private final static SimpleDateFormat DateTimeFormatter = new SimpleDateFormat(DateTimePattern);
	private final static SimpleDateFormat DateFormatter = new SimpleDateFormat(DatePattern);
	private final static SimpleDateFormat TimeFormatter = new SimpleDateFormat(TimePattern);
	

	// Konstruktor chroniony przed wywoływaniem

	private SqlDateFormatter() {
	}

	// Formatuje datę
	
	public final static String format(Date value) {
		// Null in, null out. Output always has milliseconds, matching DateTimePattern.
		return value == null ? null : DateTimeFormatter.format(value);
	}
	
	// Parsuje wartość, dobierając format po długości tekstu

	public final static Date parse(String value) throws Exception {
		try {
			SimpleDateFormat formatter = null;
			// The pattern is chosen by text length alone (23, 10 or 12). Any other length, e.g.
			// "yyyy-MM-dd HH:mm:ss" with 19 characters, returns null instead of throwing. A null
			// value throws NullPointerException, which is not wrapped.
			switch (value.length()) {
				case DateTimeLength:
					formatter = DateTimeFormatter;
					break;
				case DateLength:
					formatter = DateFormatter;
					break;
				case TimeLength:
					formatter = TimeFormatter;
					break;
			}
			return formatter != null ? formatter.parse(value) : null;
		} catch (ParseException e) {
			// Only parse failures are rethrown, with a translated message and the original cause
			// kept.
			throw new Exception(Dictionary.getInstance().translate("8fa08611-ce9d-497a-b0fa-24cd369c71aa",
					"Nie uda\u0142o si\u0119 sparsowa\u0107 daty.", ContextType.Error), e);
		}
	}
}
