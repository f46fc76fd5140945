/*
 * Callback for a sideways swipe, with one method per direction; either may throw.
 */
package ZallaTia.Common.Controller.Sweep;

public interface OnHorizontalMovement
{
	void onMovementLeft() throws Exception;
	void onMovementRight() throws Exception;
}
