/*
 * Kinds of wizard step; BeginStep marks itself Begin, and other steps default to Standard.
 */
package ZallaTia.Controls.Wizard;

public enum StepType
{
	Begin, Standard, Summary, End
}
