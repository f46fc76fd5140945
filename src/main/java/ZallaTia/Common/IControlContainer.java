/*
 * Holds controls placed with layout info; adding may throw, and the container exposes a lifecycle
 * listener.
 */
package ZallaTia.Common;

public interface IControlContainer
{
	void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception;
	void removeControl(IControl control);
	void clear();
	OnActivityStateChanged getOnActivityStateChanged();
}
