/*
 * Callback taking the new ViewMode; its single method may throw any exception.
 */
package ZallaTia.Controls.BinaryFile.Listeners;

import ZallaTia.Controls.BinaryFile.Views.ViewMode;

public interface OnViewModeChanged
{
	void viewModeChanged(ViewMode viewMode) throws Exception;
}
