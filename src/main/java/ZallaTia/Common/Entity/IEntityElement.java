package ZallaTia.Common.Entity;

/**
 * Element (instance) of an entity.
 */
public interface IEntityElement {

	EntityIdentity getIdentity();

	Entity getEntity();

	EntityState getState();
}
