/*
 * Immutable value holder for the field mapping, the sort direction and the favourites-first flag
 * that SortDialog.show copies into its controls.
 */
package ZallaTia.Controls.MultiRowList.Sort;

import ZallaTia.Common.SortDirection;

/**
 * Параметры сортировки для MultiRowList
 */
public class SortParameters {
    /**
     * A null mapping makes SortDialog select its first column.
     */
    private final String _sortFieldMapping;
    private final SortDirection _sortDirection;
    private final boolean _favouritesFirst;

    /**
     * favouritesFirst defaults to true.
     */
    public SortParameters(String sortFieldMapping, SortDirection sortDirection) {
        this(sortFieldMapping, sortDirection, true);
    }

    public SortParameters(String sortFieldMapping, SortDirection sortDirection, boolean favouritesFirst) {
        _sortFieldMapping = sortFieldMapping;
        _sortDirection = sortDirection;
        _favouritesFirst = favouritesFirst;
    }

    public SortDirection getSortDirection() {
        return _sortDirection;
    }

    public String getSortFieldMapping() {
        return _sortFieldMapping;
    }

    public boolean isFavouritesFirst() {
        return _favouritesFirst;
    }
}
