/*
 * Immutable triple of the element to filter, the operation and the value to compare with.
 * FilterManager applies these in turn, looking up each element by its mapping and passing the
 * operation and value to the filter it builds.
 */
package ZallaTia.Common;

/**
 * Filter of one element by one operation and value.
 */
public class FilterSpecification {

	private final ElementDescription _elementDescription;

	private final FilterOperation _filterOperation;

	private final FilterValue _filterValue;

	public FilterSpecification(final ElementDescription elementDescription, final FilterOperation filterOperation,
			final FilterValue filterValue) {
		_elementDescription = elementDescription;
		_filterOperation = filterOperation;
		_filterValue = filterValue;
	}

	public ElementDescription getElementDescription() {
		return _elementDescription;
	}

	public FilterOperation getFilterOperation() {
		return _filterOperation;
	}

	public FilterValue getFilterValue() {
		return _filterValue;
	}
}
