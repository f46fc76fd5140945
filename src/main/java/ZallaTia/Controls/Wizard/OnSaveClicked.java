/*
 * Callback run when the wizard's save action is chosen; it may throw.
 */
package ZallaTia.Controls.Wizard;

public interface OnSaveClicked
{
	void saveClicked() throws Exception;
}
