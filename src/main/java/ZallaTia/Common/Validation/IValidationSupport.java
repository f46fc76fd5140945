package ZallaTia.Common.Validation;

/**
 * Object that gives validation information and behaviors of its properties.
 */
public interface IValidationSupport {

	PropertyBehaviorHandler getPropertyBehaviorChangeHandler();

	void onPropertyBehaviorChange(PropertyBehavior propertyBehavior);

	PropertyBehavior getBehaviors(String propertyName) throws Exception;

	PropertyValidation getValidateInfo(String propertyName) throws Exception;

	void connect(String propertyName);
}
