/*
 * Callback that receives the new orientation as an int value.
 */
package ZallaTia.Common;

public interface OnOrientationChanged
{
	void orientationChanged(int orientation);
}
