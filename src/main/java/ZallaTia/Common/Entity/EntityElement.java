package ZallaTia.Common.Entity;

import ZallaTia.Common.Validation.INotifyPropertyChange;
import ZallaTia.Common.Validation.IValidationSupport;
import ZallaTia.Common.Validation.PropertyBehavior;
import ZallaTia.Common.Validation.PropertyBehaviorHandler;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <b>Description:</b> EntityElement class. </br>
 * 
 */
public abstract class EntityElement implements IEntityElement, IValidationSupport, INotifyPropertyChange {

	/**
	 * Entity is concrete class that is archetype of subclass of EntityElement. EntityElement uses the
	 * entity's structure to fill data and to provide the entity's data to process them.
	 */
	private Entity _entity = null;

	/**
	 * Connections map informs if connection with particular name is available.
	 */
	private Map<String, Boolean> _connections = new HashMap<String, Boolean>();

	/**
	 * Unique code of entityElement's instance.
	 */
	private EntityIdentity _identity;

	/**
	 * List of all entities connected with entityElement.
	 */
	protected final List<Entity> _parentEntities = new ArrayList<Entity>();

	/**
	 * State of the entityElement.
	 */
	private EntityState _state;

	/**
	 * Event handler.
	 */
	private final PropertyBehaviorHandler _propertyBehaviorHandler = new PropertyBehaviorHandler();

	/**
	 * Event handler.
	 */
	private final PropertyChangeHandler _propertyChangedHandler = new PropertyChangeHandler(this);

	/**
	 * 
	 * Constructor EntityElement class.
	 * 
	 * @param identity
	 *            - unique code of instance
	 * @param state
	 *            - state of the instance
	 * @param entity
	 *            - entity that is archetype of this instance
	 */
	public EntityElement(final EntityIdentity identity, final EntityState state, final Entity entity) {
		this._identity = identity;
		this._state = state;
		this._entity = entity;
		// The archetype entity always becomes the first parent entity, so the parent list is never
		// empty after construction. A null entity is added as well.
		_parentEntities.add(entity);
	}

	/**
	 * Constructor EntityElement class.
	 * 
	 * @param state
	 *            - state of the instance
	 * @param entity
	 *            - entity that is archetype of this instance
	 */
	public EntityElement(final EntityState state, final Entity entity) {
		// Identity starts as null here and can be assigned later through setIdentity.
		this(null, state, entity);
	}

	/**
	 * Method to get instance identity.
	 * 
	 * @return - instance identity
	 */
	public EntityIdentity getIdentity() {
		return _identity;
	}

	/**
	 * Method to set instance identity.
	 * 
	 * @param identity
	 *            - instance identity
	 */
	public void setIdentity(final EntityIdentity identity) {
		_identity = identity;
	}

	/**
	 * Checks whether two entityElements are equal, based on their entities.
	 * 
	 * @param obj
	 *            - EntityElement to compare with
	 */
	@Override
	public boolean equals(final Object obj) {
		// Equality depends only on the archetype entities; identity and state are ignored. A null
		// _entity on this side throws NullPointerException.
		if (obj == null == false && obj instanceof EntityElement) {
			return this._entity.equals(((EntityElement) obj)._entity);
		}
		return false;
	}

	/**
	 * Access method for private field.
	 * 
	 * @return entity of these element
	 */
	public Entity getEntity() {
		return _entity;
	}

	/**
	 * Access method for private field.
	 * 
	 * @return state of the element
	 */
	public EntityState getState() {
		return _state;
	}

	@Override
	public int hashCode() {
		// Like equals, this uses only the archetype entity. A null entity throws here.
		return _entity.getId();
	}

	/**
	 * Method to set private field state.
	 * 
	 * @param state
	 *            - state of the element
	 */
	public void setState(final EntityState state) {
		this._state = state;
	}

	/**
	 * Method for access to entityElement/entity change behavior event.
	 * 
	 * @return event handler
	 */
	@Override
	public PropertyBehaviorHandler getPropertyBehaviorChangeHandler() {
		return _propertyBehaviorHandler;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler() {
		return this._propertyChangedHandler;
	}

	/**
	 * Method calls event on entityElement/entity change behavior.
	 * 
	 * @param pb
	 *            - entity behaviors.
	 */
	@Override
	public void onPropertyBehaviorChange(final PropertyBehavior pb) {
		// Invoke event.
		if (_propertyBehaviorHandler != null) {
			_propertyBehaviorHandler.firePropertyBehaviorChanged(pb);
		}
	}

	/**
	 * Method calls when event property change occurs.
	 * 
	 * @param propName
	 *            - name of the change property.
	 * @param newValue
	 *            - new value of property.
	 * 
	 * @throws Exception
	 *             - exception is propagated upward.
	 */
	@Override
	public void onPropertyChange(final String propName, final Object newValue) throws Exception {

		// Invoke event.
		if (_propertyChangedHandler != null) {
			_propertyChangedHandler.firePropertyChange(propName, newValue);
		}
	}

	/**
	 * Method for validate entityElement.
	 * 
	 * @return list of validation results; empty by default.
	 * 
	 * @throws Exception
	 *             - exception is propagated upward.
	 */
	public List<PropertyValidation> validate() throws Exception {
		// A new list is created on every call, so callers may change it. Subclasses may override
		// this method to report results.
		return new ArrayList<PropertyValidation>();
	}

	/**
	 * Marks the connection with the given name as available.
	 * 
	 * @param connection
	 *            - the connection name.
	 */
	public void connect(final String connection) {
		// Only true is ever stored. A connection marked through this class therefore stays
		// available and cannot be withdrawn here.
		_connections.put(connection, true);
	}

	/**
	 * Called after the element has been created; does nothing by default.
	 */
	public void afterCreation() throws Exception {

	}

	/**
	 * Get all behaviors for property.
	 * 
	 * @param propName
	 *            - name of the property
	 * 
	 * @return all behaviors for property.
	 * 
	 * @throws Exception
	 *             - exception is propagated upward.
	 */
	@Override
	public PropertyBehavior getBehaviors(final String propName) throws Exception {
		// There are no behaviors by default, so callers must handle a null result.
		return null;
	}

	/**
	 * Allows the client to get an entity information to perform the self-validation.
	 * 
	 * @param propName
	 *            - name of the property
	 * 
	 * @return PropValidateInfo - object with entity information.
	 * 
	 * @throws Exception
	 *             - exception is propagated upward.
	 */
	@Override
	public PropertyValidation getValidateInfo(final String propName) throws Exception {
		// There is no validation info by default, so callers must handle a null result.
		return null;
	}

	/**
	 * Method that checks connection to be available between two elements.
	 * 
	 * @param connection
	 *            - checking connection name.
	 */
	public boolean isConnectionAvailable(final String connection) {
		// A name never passed to connect is not in the map, so the lookup gives null and the
		// connection counts as not available.
		final Boolean isConnectionAvailable = _connections.get(connection);

		if (isConnectionAvailable != null) {
			return isConnectionAvailable;
		}

		return false;
	}

	/**
	 * Method that checks if any connection is available.
	 */
	public boolean isAnyConnectionAvailable() {
		Boolean isAnyConnectionAvailable = false;

		// The loop stops at the first true value. An empty map returns false.
		for (final Iterator<Boolean> it = _connections.values().iterator(); it.hasNext() && !isAnyConnectionAvailable;) {
			final Boolean value = it.next();
			if (value != null) {
				isAnyConnectionAvailable = value;
			}
		}

		return isAnyConnectionAvailable;
	}

	/**
	 * Get all parent's entities from arrayList.
	 * 
	 * @return all parent's entities from arrayList.
	 */
	public List<Entity> getParentEntities() {
		// This returns the live list, so changes made by callers alter this element's parents.
		return _parentEntities;
	}
}
