/*
 * Immutable pair of an element description and a sort direction; both final fields are set in the
 * constructor and exposed only through getters.
 */
package ZallaTia.Common;

/**
 * Sort of one element in one direction.
 */
public class SortSpecification {

	private final ElementDescription _elementDescription;

	private final SortDirection _sortDirection;

	/**
	 * Neither argument is checked, so null values are stored as given.
	 */
	public SortSpecification(final ElementDescription elementDescription, final SortDirection sortDirection) {
		_elementDescription = elementDescription;
		_sortDirection = sortDirection;
	}

	public ElementDescription getElementDescription() {
		return _elementDescription;
	}

	public SortDirection getSortDirection() {
		return _sortDirection;
	}
}
