package ZallaTia.Common.Entity;

/**
 * Creates and loads entity elements for EntityDataProcessor.
 */
public interface IEntityProvider {

	EntityElement createEntity(Entity entity, EntityData data) throws Exception;

	EntityElement getEntity(Entity entity, EntityIdentity identity) throws Exception;
}
