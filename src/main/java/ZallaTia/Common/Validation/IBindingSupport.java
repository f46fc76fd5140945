package ZallaTia.Common.Validation;

import ZallaTia.Common.IControl;

import java.util.List;

/**
 * Control that can be bound to an object's property; it keeps its bindings in getBindings().
 */
public interface IBindingSupport extends IControl, INotifyPropertyChange {

	List<Binding> getBindings();

	default void addBinding(Binding binding) {
		getBindings().add(binding);
	}

	default void clearBindings() {
		for (Binding binding : getBindings())
			binding.clearBinding();
		getBindings().clear();
	}
}
