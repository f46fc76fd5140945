package ZallaTia.Common.Validation;

/**
 * Object that reports changes of its properties.
 */
public interface INotifyPropertyChange {

	PropertyChangeHandler getPropertyHandler();

	void onPropertyChange(String propertyName, Object newValue) throws Exception;
}
