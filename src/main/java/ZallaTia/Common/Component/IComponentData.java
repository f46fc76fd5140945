package ZallaTia.Common.Component;

/**
 * Data passed between components (e.g. EntityData).
 */
public interface IComponentData {
}
