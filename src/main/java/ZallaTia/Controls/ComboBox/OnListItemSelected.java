/*
 * Callback with no arguments, run when a list item is selected.
 */
package ZallaTia.Controls.ComboBox;

public interface OnListItemSelected
{
	void itemSelected();
}
