/*
 * Validates one named property value of a control and returns one PropertyValidation.
 */
package ZallaTia.Common;

import ZallaTia.Common.Validation.PropertyValidation;

public interface OnControlValidation
{
	PropertyValidation validateControlProperty(IControl control, String propertyName, Object value);
}
