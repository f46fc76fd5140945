package ZallaTia.Common.Component;

/**
 * Called when a component becomes active or inactive.
 */
public interface OnActivateChanged {

	void activateChanged(IComponent component, boolean active) throws Exception;
}
