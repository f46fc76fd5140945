package ZallaTia.Common.Entity;

/**
 * Entity element that can store itself.
 */
public interface IPersistance {

	void persist();
}
