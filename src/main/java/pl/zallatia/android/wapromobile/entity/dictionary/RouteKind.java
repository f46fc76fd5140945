/*
 * Route kind row with an id, a code string and two names, stored as a persistable entity element.
 * The static find and getRouteKindList read rows through a new RouteKindRepository on each call.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Entity.IEntityElement;
import java.util.List;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.RouteKindRepository;

/**
 * Kind of route (visit).
 */
public class RouteKind extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.RouteKind.getValue());
	private Integer _routeKindId;
	private String _routeKindItr;
	private String _routeName;
	private String _routeNameButton;

	public RouteKind() {
		super(_entity);
	}

	public RouteKind(final Integer routeKindId, final String routeKindItr, final String routeName, final String routeNameButton) {
		this();
		// Identity is set only here, under the key RouteKindId that find also builds;
		// setRouteKindId later changes the field alone.
		setIdentity(new EntityIdentity("RouteKindId", routeKindId));
		_routeKindId = routeKindId;
		_routeKindItr = routeKindItr;
		_routeName = routeName;
		_routeNameButton = routeNameButton;
	}

	public Integer getRouteKindId() {
		return _routeKindId;
	}

	public void setRouteKindId(final Integer value) {
		_routeKindId = value;
	}

	public String getRouteKindItr() {
		return _routeKindItr;
	}

	public void setRouteKindItr(final String value) {
		_routeKindItr = value;
	}

	public String getRouteName() {
		return _routeName;
	}

	public void setRouteName(final String value) {
		_routeName = value;
	}

	public String getRouteNameButton() {
		return _routeNameButton;
	}

	public void setRouteNameButton(final String value) {
		_routeNameButton = value;
	}

	/**
	 * Builds a repository with a null argument and looks up by RouteKindId. The result is cast, so
	 * an element that is not a RouteKind would throw ClassCastException, and repository errors
	 * pass through as Exception.
	 */
	public static RouteKind find(final Integer id) throws Exception {
		return (RouteKind) new RouteKindRepository(null).find(new EntityIdentity("RouteKindId", id));
	}

	/**
	 * Returns the repository's list as is, typed as IEntityElement, so each item needs a cast to
	 * RouteKind before its getters can be used.
	 */
	public static List<IEntityElement> getRouteKindList() {
		return new RouteKindRepository(null).getEntityList();
	}
}
