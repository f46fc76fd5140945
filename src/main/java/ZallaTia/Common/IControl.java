/*
 * Common contract of a control: size and minimum size as Unit values, a parent, a UUID identity, a
 * value, and visible and enabled state with change listeners. setHardEnabled and setHardVisible
 * take a boxed Boolean, so null is an accepted argument besides true and false.
 */
package ZallaTia.Common;

import ZallaTia.Common.Layout.Unit;

import java.util.UUID;

public interface IControl
{
	interface OnEnabledChanged { void enabledChanged(boolean enabled); }

	interface OnVisibleChanged { void visibleChanged(boolean visible); }

	interface OnWindowVisibilityChanged { void windowVisibilityChanged(boolean visible); }

	Unit getControlHeight();
	Unit getControlWidth();
	Unit getMinHeightAsUnit();
	Unit getMinWidthAsUnit();
	void setMinHeight(Unit minHeight);
	void setMinWidth(Unit minWidth);
	IControl getControlParent();
	UUID getObjectId();
	/**
	 * Reading the value declares Exception, so every caller must handle a failed read.
	 */
	Object getValue() throws Exception;
	void setValue(Object value);
	boolean isVisible();
	void setVisible(boolean visible);
	boolean isEnabled();
	void setEnabled(boolean enabled);
	void setCanBeEnabled(boolean canBeEnabled);
	void setHardEnabled(Boolean enabled);
	void setHardVisible(Boolean visible);
	void setBackgroundColor(int color);
	void setOnEnabledChanged(OnEnabledChanged enabledChanged);
	void setOnVisibleChanged(OnVisibleChanged visibleChanged);
}
