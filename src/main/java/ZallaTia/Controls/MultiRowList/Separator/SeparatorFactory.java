package ZallaTia.Controls.MultiRowList.Separator;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import android.content.Context;

/**
 * Фабрика разделителей.
 */
public class SeparatorFactory
{
	/** Тип разделителя колонок */
	public  enum SeparatorType {
		Dot,
		Text
	}

	/**
	 * Конструктор фабрики.
	 */
	public SeparatorFactory() {
	}

	/**
	 * Создание разделителя.
	 * @param context контекст.
	 * @param type вид разделителя.
	 * @param space текст разделителя (для текстового разделителя).
	 * @return разделитель.
	 */
	public final ISeparator getSeparator(Context context, SeparatorType type, String space) throws LibraryException {
		// Only Dot and Text have cases. Any other enum value reaches default and throws a
		// translated LibraryException. A null type throws NullPointerException from the switch
		// before default.
		switch (type) {
			case Dot:
				return new DotSeparator(context);
			case Text:
				// The space text is passed only to the Text separator. Dot ignores it.
				return new TextSeparator(context, space);
			default:
				String exceptionString = Dictionary.getInstance().translate("cc939641-7081-4bea-8c9c-53fe46a9dd5b", "Nieznany typ separatora kolumn.", ContextType.Error);
				throw new LibraryException(exceptionString);
		}
	}
}
