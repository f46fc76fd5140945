/*
 * Callbacks for moving a wizard back or forward one step.
 */
package ZallaTia.Controls.Wizard;

public interface OnSwitchStep
{
	void previousStep() throws Exception;

	void nextStep() throws Exception;
}
