/*
 * Implemented by a control that owns an IControlExtension; it exposes label, notification text,
 * validation view, dialog mode, hidden validation and required settings. setHardRequired takes a
 * boxed Boolean, so null is accepted.
 */
package ZallaTia.Common;

public interface IControlExtensionSupport
{
	IControlExtension getControlExtension();
	String getLabelText();
	void setLabelText(String labelText);
	String getNotificationInfo();
	void setNotificationInfo(String notificationInfo);
	IControl getValidationView();
	void setValidationView(IControl validationView);
	boolean isDialogMode();
	void setDialogMode(boolean dialogMode);
	boolean isHideValidation();
	void setHideValidation(boolean hide);
	boolean isRequired();
	void setRequired(boolean required);
	void setHardRequired(Boolean required);
}
