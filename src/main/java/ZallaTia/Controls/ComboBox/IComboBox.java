/*
 * Declares what a combo box view offers its manager: the Android view calls it needs for text,
 * clicks, focus and drawable state, and hooks the manager triggers for refresh, filtering, loaded
 * data, validation, cancel and selection changes.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.IControl;
import ZallaTia.Common.Validation.PropertyValidation;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import java.util.HashMap;

/** The view side of a combo box, driven by its ComboBoxManager. */
public interface IComboBox extends IControl
{
	Context getContext();

	ViewParent getParent();

	void setText(CharSequence text);

	void setClickable(boolean clickable);

	void setOnClickListener(View.OnClickListener listener);

	boolean requestFocus();

	void refreshDrawableState();

	/**
	 * Declared with throws Exception, so every caller must handle or pass on a failed value
	 * lookup.
	 */
	Object getSelectedValue() throws Exception;

	void invokeRefresh() throws Exception;

	void invokeApplyFilter() throws Exception;

	void invokeAfterDataSourceLoaded() throws Exception;

	PropertyValidation invokeControlValidation(String propertyName, Object value) throws Exception;

	void invokeCancelClick() throws Exception;

	void invokeSelectedChangedCollection() throws Exception;

	void updateSelectedItems() throws Exception;

	/** Per column mapping: visible, can the user filter by it. */
	HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo();
}
