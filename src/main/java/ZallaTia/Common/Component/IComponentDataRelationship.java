package ZallaTia.Common.Component;

/**
 * Relation between component data and the data it is built from.
 */
public interface IComponentDataRelationship {
}
