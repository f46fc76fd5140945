/*
 * Turns EntityData into entity objects through a pluggable IEntityProvider. processData goes
 * through the requested entity ids; each one is either created by the provider and filled through
 * reflective setters from its relations, or loaded by the provider from an EntityIdentity built
 * from those relations. Each element it gets is written back into the same EntityData, so later
 * ids in the loop can use earlier ones as relation sources. setEntityProvider must run first,
 * because every create or load path dereferences _entityProvider.
 */
package ZallaTia.Common.Entity;

import ZallaTia.Common.Component.Action;
import ZallaTia.Common.Component.IComponentData;
import ZallaTia.Common.Component.IComponentDataProcessor;
import ZallaTia.Common.Component.IComponentDataRelationship;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityDataProcessor implements IComponentDataProcessor 
{
	private static volatile EntityDataProcessor _instance;

	/**
	 * Double-checked locking on the volatile field creates one shared instance lazily; the lock is
	 * held on Dictionary.class.
	 */
	public static EntityDataProcessor getInstance()
	{
		if (_instance == null) 
    	{
    		synchronized (Dictionary.class) 
    		{
    			if (_instance == null) 
    			{
    				_instance = new EntityDataProcessor();
    			}
    		}
    	}
		return _instance;
    }
	private EntityDataProcessor() 
	{
	}
	
	/**
	 * Dostawca encji.
	 */
	private IEntityProvider _entityProvider = null;
	
	/**
	 * The provider builds the element first, then each relation fills one of its fields: a data
	 * relation copies a value, and an entity relation copies an element already in input.
	 * afterCreation runs only after every setter has run; a null relations list skips the filling
	 * step.
	 */
	private EntityElement createEntity(EntityData input, Entity entity, List<IComponentDataRelationship> relations) throws Exception 
	{
		EntityElement result = null;
		
		result = this._entityProvider.createEntity(entity, input);
		if (relations != null && result != null)
		{
			Iterator<IComponentDataRelationship> iterator = relations.iterator();
			while (iterator.hasNext())
			{
				IComponentDataRelationship relation = iterator.next();
				if (relation instanceof EntityDataRelationship) 
                {
                     this.createDataEntity((EntityDataRelationship)relation, input, result);
                }
                else if (relation instanceof EntityRelationship) 
                {
                    this.createEntity((EntityRelationship)relation, input, result);
                }
			}
		}
		
		//Powiadomienie o zakończonym tworzeniu
		if (result != null) 
		{
			result.afterCreation();
		}
		
		return result;
	}
	
	/**
	 * Class.getMethod matches parameter types exactly, so the setter must take the element's
	 * runtime class. For set+Owner with an element whose class is OwnerElement,
	 * setOwner(OwnerElement) is found but setOwner(IEntityElement) is not. A missing source
	 * element leaves the field unset without error.
	 */
	private void createEntity(EntityRelationship relation, EntityData source, EntityElement destination) throws Exception 
	{
		//Pobiera element po zmapowanym identyfikatorze.
		final IEntityElement element = source.getFirstElement(new Entity(relation.getSourceEntityId()));
		if (element != null) 
		{
			final String methodName = "set" + relation.getEntityField().getEntityMapping();
			final Class<? extends Object> elementClass = (Class<? extends Object>) element.getClass();
			try 
			{
				//Próba wykonania metody ustawiającej dane encji do pola.
				destination.getClass().getMethod(methodName, elementClass).invoke(destination, element);
			} 
			catch (Exception exception)
			{
				final Dictionary dictionary = Dictionary.getInstance();
				String text = dictionary.translate("fef6b2ef-39e9-4134-9186-36b928074496", String.format("Nie udało się wykonać metody %s z encji %s dla wartości typu %s.", methodName, destination.getClass().getName(), elementClass.getName()), ContextType.Error);
				throw new LibraryException(text);
			}
		}
	}
	
	/**
	 * The value is looked up through EntityData.getValue, which searches the data rows first and
	 * then the loaded elements. A null value skips the setter. The exact-type match means an
	 * Integer value needs setX(Integer), not setX(int).
	 */
	private void createDataEntity(EntityDataRelationship relation, EntityData source, EntityElement destination) throws Exception 
	{
		final EntityField entityField = relation.getSourceEntityField();
		//Pobiera nazwę mapowania dla wartości.
		final String mappingName = entityField.getEntityMapping();
		//Pobiera dane encji.
		final Object value = source.getValue(entityField.getEntity(), mappingName);
		if (value != null) 
		{
			final String methodName = "set" + relation.getEntityField().getEntityMapping();
			final Class<? extends Object> valueClass = value.getClass();
			try 
			{
				//Próba wykonania metody ustawiającej dane encji do pola.
				destination.getClass().getMethod(methodName, valueClass).invoke(destination, value);
			}
			catch (Exception exception)
			{
				final Dictionary dictionary = Dictionary.getInstance();
				String text = dictionary.translate("3485eea4-6e6d-4ada-bb5a-156792999fc9", 
						String.format("Nie udało się wykonać metody %s z encji %s dla wartości %s typu %s.", 
								methodName, 
								destination.getClass().getName(), 
								value.toString(), 
								valueClass.getName()), 
						ContextType.Error);
				
				throw new LibraryException(text);
			}
		}
	}
	
	/**
	 * Every relation adds a key/value pair to the identity under the destination field's mapping
	 * name, and the provider resolves the identity to an element. relations must be non-null here,
	 * and any relation type other than the two known ones aborts with an exception.
	 */
	private EntityElement loadEntity(EntityData source, Entity entity, List<IComponentDataRelationship> relations) throws Exception 
	{
		EntityElement result = null;
		
		final EntityIdentity identity = new EntityIdentity();
		
		final Iterator<IComponentDataRelationship> iterator = relations.iterator();
		while (iterator.hasNext())
		{
			final IComponentDataRelationship relation = iterator.next();
			if (relation instanceof EntityDataRelationship) 
			{
				this.setEntityField(identity, source, relation);
			}
			else if (relation instanceof EntityRelationship) 
			{
				this.setEntity(identity, source, relation);
            }
			else 
			{
				final Dictionary dictionary = Dictionary.getInstance();
				String text = dictionary.translate("f2c1ff6d-08cd-42cc-a1bf-56ffcd017fa6", "Relacja dla ładowania encji nie może być zdefiniowana dla żądania encji.", ContextType.Error);
				throw new LibraryException(text);
			}
		}
		
		// An empty relation list always ends here, as does a list whose entity relations find no
		// source element.
		if (identity.size() == 0) 
		{
			final Dictionary dictionary = Dictionary.getInstance();
			String text = dictionary.translate("69a23481-8264-4f32-b442-9e3370b13e32", "Nie odnaleziono elementu identyfikującego encję.", ContextType.Error);
			throw new LibraryException(text);
		}
		
		result = this._entityProvider.getEntity(entity, identity);
		
		return result;
	}
	
	/**
	 * The value is added even when it is null, so a missing source value still becomes part of the
	 * identity.
	 */
	private void setEntityField(EntityIdentity identity, EntityData source, IComponentDataRelationship relation) throws LibraryException 
	{
		final EntityDataRelationship dataRelation = (EntityDataRelationship)relation;
		final EntityField sourceEntity = dataRelation.getSourceEntityField();
		final EntityField destinationEntity = dataRelation.getEntityField();
		
		final Object value = source.getValue(sourceEntity.getEntity(), sourceEntity.getEntityMapping());
		identity.addValue(destinationEntity.getEntityMapping(), value);
	}
	
	/**
	 * Unlike setEntityField, nothing is added when the source entity has no element in the data.
	 */
	private void setEntity(EntityIdentity identity, EntityData source, IComponentDataRelationship relation) 
	{
		final EntityRelationship entityRelation = (EntityRelationship)relation;
		final Entity sourceEntity = new Entity(entityRelation.getSourceEntityId());
		final EntityField destinationEntity = entityRelation.getEntityField();
		
		final IEntityElement element = source.getFirstElement(sourceEntity);
		if (element != null) 
		{
			identity.addValue(destinationEntity.getEntityMapping(), element);
		}
	}
	
	/**
	 * Przetwarza dane.
	 * @param data Dane wejściowe.
	 * @param entityIds Identyfikatory encji wraz z informacją, czy encja jest tworzona.
	 * @param dataRelations Relacje dla encji.
	 * @param action Żądana akcja.
	 * @return Przetworzone dane.
	 * @throws Exception 
	 */
	@Override
	public IComponentData processData(IComponentData data, Map<Integer, Boolean> entityIds, Map<Integer, List<IComponentDataRelationship>> dataRelations, Action action) throws Exception
    {
		// The input must be an EntityData; it is changed in place and returned, not copied.
		EntityData result = (EntityData)data;
		boolean isProcessed = false;
		
        if (entityIds.size() > 0) 
        {
            for (Map.Entry<Integer, Boolean> entity : entityIds.entrySet())
            {
                EntityElement element = null;
                final Entity entity2 = new Entity(entity.getKey());
                final boolean isCreated = entity.getValue();
	    	    // Relations are looked up by the same id, so an id with no entry passes null:
	    	    // creation then just skips filling fields, while loading requires a list.
	    	    final List<IComponentDataRelationship> relations = dataRelations.get(entity.getKey());
	            
	            //Sprawdza czy element jest tworzony.
	            if (isCreated) 
	            {
		            element = this.createEntity(result, entity2, relations);
	            }
	            else 
	            {
		            //Ładuje element.
	            	element = this.loadEntity(result, entity2, relations);
	            }
	            
	            if (element != null) 
	            {
	                // addEntityElement replaces any elements already stored for this entity with
	                // this single element.
	                result.addEntityElement(entity2, element);
	                isProcessed = true;
	            }
			}
        }
        
		//Czy coś się udało?
		if (entityIds.size() > 0 && !isProcessed)
		{
			final Dictionary dictionary = Dictionary.getInstance();
			String text = dictionary.translate("3cebba0f-0602-487d-9b60-187975b83f90", "Nie udało się odnaleźć elementu encji." , ContextType.Error);
			throw new LibraryException(text);
		}
		
		return result;
    }
	
	/**
	 * Ustawia dostawcę encji.
	 * @param entityProvider Dostawca encji.
	 * @throws LibraryException 
	 */
	public void setEntityProvider(IEntityProvider entityProvider) throws LibraryException 
	{
		// Rejecting null here keeps a missing provider from turning up later as a
		// NullPointerException inside processData.
		if (entityProvider == null)
		{
			final Dictionary dictionary = Dictionary.getInstance();
			String text = dictionary.translate("9e273e7a-8e75-4b85-9063-8dd3b9dede37", "Dostawca encji nie może być nullem.", ContextType.Error);
			throw new LibraryException(text);
		}
		this._entityProvider = entityProvider;
	}

	/**
	 * Pobiera encję.
	 * @param entity Encja.
	 * @param identity Obiekt identyfikujący encję.
	 * @return Encja.
	 * @throws Exception 
	 */
	public EntityElement getEntity(Entity entity, EntityIdentity identity) throws Exception 
	{
		// Bypasses relations and delegates straight to the provider with a ready identity;
		// EntityData.reloadEntities uses it to refresh stored elements.
		return this._entityProvider.getEntity(entity, identity);
	}
}
