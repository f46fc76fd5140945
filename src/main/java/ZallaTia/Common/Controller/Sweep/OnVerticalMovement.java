/*
 * Callback for an up or down swipe; its methods declare no checked exceptions.
 */
package ZallaTia.Common.Controller.Sweep;

public interface OnVerticalMovement
{
	void onMovementTop();
	void onMovementBottom();
}
