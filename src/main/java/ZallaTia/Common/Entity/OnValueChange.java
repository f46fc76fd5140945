package ZallaTia.Common.Entity;

/**
 * Called when a value of an entity element has changed.
 */
public interface OnValueChange {

	void changed();
}
