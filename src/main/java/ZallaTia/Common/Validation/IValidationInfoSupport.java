package ZallaTia.Common.Validation;

import ZallaTia.Common.OnControlValidation;

import java.util.List;

/**
 * Control that shows validation results of its bindings.
 */
public interface IValidationInfoSupport {

	List<PropertyValidation> getValidationInfo() throws Exception;

	void onError() throws Exception;

	void setEnableValidation(boolean enable);

	void setOnControlValidation(OnControlValidation onControlValidation);
}
