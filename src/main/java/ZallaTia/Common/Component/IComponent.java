package ZallaTia.Common.Component;

import java.util.Collection;

/**
 * A component: a part of a screen with its own data.
 */
public interface IComponent {

	Integer getComponentId();

	void setIsActive(boolean active) throws Exception;

	IComponentCustomExtension getComponentCustomExtension();

	IComponentData getSharedComponentData();

	IComponentData getStaticComponentData();

	IComponentData getGlobalComponentData();

	Collection<IComponentDataProperty> getDataProperties();

	Collection<IComponentDataProperty> getDataSourceProperties();
}
