package ZallaTia.Common.Component;

/**
 * Custom code of a component.
 */
public interface IComponentCustomExtension {

	void afterObjectPropertiesSet() throws Exception;
}
