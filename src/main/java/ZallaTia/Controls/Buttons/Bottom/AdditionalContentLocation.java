/*
 * Four placement options for additional content in bottom button bars.
 */
package ZallaTia.Controls.Buttons.Bottom;

public enum AdditionalContentLocation
{
	Center, Left, Right, Reverse
}
