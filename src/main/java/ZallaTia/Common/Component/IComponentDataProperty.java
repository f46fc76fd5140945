package ZallaTia.Common.Component;

/**
 * A data property of a component.
 */
public interface IComponentDataProperty {
}
