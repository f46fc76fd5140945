/*
 * Two display variants of a text box: Mini and Normal.
 */
package ZallaTia.Controls.TextBox;

public enum Style
{
	Mini, Normal
}
