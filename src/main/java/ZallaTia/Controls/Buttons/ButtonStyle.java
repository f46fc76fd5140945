/*
 * Nine styles; ButtonStyleFactory.getColor maps each one to a colour.
 */
package ZallaTia.Controls.Buttons;

public enum ButtonStyle
{
	Grey, GreyMini, Blue, BlueSand, Navy, Red, RedSand, Silver, Green
}
