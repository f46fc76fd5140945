package ZallaTia.Controls.ChoiceList;

/** Told by the choice list search view when the search text changes or is cleared. */
public interface OnSearchChanged
{
	void searchChanged(ChoiceListFilter filter);

	void clearSearch();
}
