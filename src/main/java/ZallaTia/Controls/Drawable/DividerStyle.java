/*
 * Names the styles DividerDrawable accepts; each style except Standard fills with its own colour.
 */
package ZallaTia.Controls.Drawable;

public enum DividerStyle
{
	Standard, TurquoiseBlue, ErrorBottomBar, WarningBottomBar, ActionBarBackground, WhiteWizardProgress, ErrorList,
	YellowWizardInactiveStepIndicator, DarkReplicationSeparatorLine, LightGreyAboutProgramSeparatorLine
}
