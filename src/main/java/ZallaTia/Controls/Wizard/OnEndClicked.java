/*
 * Callback for the wizard's end action, given whether it ended successfully.
 */
package ZallaTia.Controls.Wizard;

public interface OnEndClicked
{
	void endClicked(boolean successful) throws Exception;
}
