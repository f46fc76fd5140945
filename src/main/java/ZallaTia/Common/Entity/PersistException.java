/*
 * Library exception whose description is translated through the dictionary from a fixed key and a
 * default Polish text, in the error context. It carries no hint and no cause.
 */
package ZallaTia.Common.Entity;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

/**
 * Thrown when an entity element could not be stored.
 */
public class PersistException extends LibraryException {

	private static final long serialVersionUID = 1L;

	public PersistException() {
		super(Dictionary.getInstance().translate("6a1f3c52-8e0d-4b7a-9c21-5d4e8f7a0b13", "Nie udało się zapisać danych.",
				ContextType.Error));
	}
}
