/*
 * Chooses which caption color a CheckBox uses in setStyle.
 */
package ZallaTia.Controls;

public enum CheckBoxStyle
{
	Light, Dark
}
