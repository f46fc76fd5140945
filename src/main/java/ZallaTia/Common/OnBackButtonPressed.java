/*
 * Callback run when back is pressed; it returns a boolean and may throw.
 */
package ZallaTia.Common;

public interface OnBackButtonPressed
{
	boolean pressed() throws Exception;
}
