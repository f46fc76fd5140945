/*
 * Validates a whole component object and returns a list of PropertyValidation results.
 */
package ZallaTia.Common;

import ZallaTia.Common.Validation.PropertyValidation;

import java.util.List;

public interface OnComponentValidation
{
	List<PropertyValidation> validateComponent(Object component);
}
