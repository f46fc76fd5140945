/*
 * Label text, a required flag and error display for a control, plus the control that shows its
 * validation.
 */
package ZallaTia.Common;

public interface IControlExtension
{
	void hideError();
	void showError();
	boolean isRequired();
	void setRequired(boolean required);
	String getLabelText();
	void setLabelText(String labelText);
	IControl getValidationView();
	void setValidationView(IControl validationView);
}
