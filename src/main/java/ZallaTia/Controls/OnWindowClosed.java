/*
 * Single-method callback that receives one success flag describing how a window closed.
 */
package ZallaTia.Controls;

public interface OnWindowClosed
{
	void closed(boolean success);
}
