/*
 * Wizard step states: not yet visited, or active.
 */
package ZallaTia.Controls.Wizard;

public enum StepState
{
	Unvisited, Active
}
