/*
 * Ways a tab bar can show its tabs, read by TabPageFactory.
 */
package ZallaTia.Controls.Tab;

public enum TabsStyle
{
	Normal, Hidden, ToggleButtons, Circles, BottomTabs
}
