/*
 * Callback given the clicked item's position; may throw any Exception.
 */
package ZallaTia.Controls.Events;

public interface OnItemClicked
{
	void itemClicked(int position) throws Exception;
}
