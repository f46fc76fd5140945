package ZallaTia.Common.Entity;

import ZallaTia.Common.Component.IComponentData;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
* Klasa przekazująca dane encji.
*/
public class EntityData implements IComponentData
{
	private static final String GetterPrefix = "get";
	
	/**
	 * Rows of field values; a field is read from and written to the first row that contains it.
	 */
	private final List<EntityDataElement> _dataCollection;
	
	/**
	 * Elements per entity; LinkedHashMap keeps insertion order, which getFirstEntity and
	 * getEntityElementEntryIterator follow.
	 */
	private final Map<Entity, List<IEntityElement>> _entityCollection;
	
	/**
	 * Builds a new list of all elements in entity insertion order; changing it leaves the
	 * collection as is, though the elements themselves are shared.
	 */
	public Collection<IEntityElement> getEntityElementEntryIterator()
	{
		Collection<IEntityElement> list = new ArrayList<IEntityElement>();
		for (List<IEntityElement> item : _entityCollection.values())
		{
			list.addAll(item);
		}
		return list;
	}
	
	/**
    * Konstruktor.
    */
    public EntityData()
    {
        super();
        
        _dataCollection = new ArrayList<EntityDataElement>();
        _entityCollection = new LinkedHashMap<Entity, List<IEntityElement>>();
    }
	
	 public void addAllDataCollection(List<EntityDataElement> list)
	 {
		 for(EntityDataElement entityDataElement : list)
		 {
			 addEntityDataElement(entityDataElement);
		 }
	 }
	
	/**
	 * Dodaje do listy dane nowy wiersz z danymi.
	 * @param element Element encji.
	 */
	public void addEntityDataElement(final EntityDataElement element) 
	{		
		this.addEntityDataElement(element, false);
	}
	
	/**
	 * Dodaje do listy dane nowy wiersz z danymi.
	 * @param element Element encji.
	 * @param ignoreExisting Czy pomijać istniejące wpisy.
	 */
	public void addEntityDataElement(final EntityDataElement element, final boolean ignoreExisting) 
	{
		// For each field, a row already holding it gets the new value unless ignoreExisting is
		// set; a field found in no row makes the whole element a new row.
		for (Map.Entry<EntityField, Object> entity : element.entrySet())
		{
			//Pobiera obiekt przechowywujący poszczególne elementy relacji bazodanowej.
			EntityDataElement existsDataElement = null;
			Iterator<EntityDataElement> iterator = this.getDataCollectionIterator();
			while (iterator.hasNext() && existsDataElement == null) 
			{
				final EntityDataElement item = iterator.next();
				if (item.containsKey(entity.getKey())) 
				{
					existsDataElement = item;
				}
			}
			
			// Sprawdza czy element już istnieje w wierszu z danymi.
			if (existsDataElement != null)
			{
				//Sprawdza czy pomijać istniejące wartości encji.
				if (!ignoreExisting) 
				{
					existsDataElement.put(entity.getKey(), entity.getValue());
				}
			}
			else 
			{
				this._dataCollection.add(element);
			}
		}
	}
	
	/**
	 * Dodaje dane encji.
	 * @param entity Encja.
	 * @param entityElement Element encji.
	 */
	public void addEntityElement(Entity entity, EntityElement entityElement)
	{
		// Replaces all earlier elements of the entity by this one, reusing the existing list
		// object.
		List<IEntityElement> entityElementList;
		
		// Sprawdzenie czy istnieją wcześniej dodane dane encji.
		if (_entityCollection.containsKey(entity))
		{
			entityElementList = _entityCollection.get(entity);
			entityElementList.clear();
		}
		else
		{
			entityElementList = new ArrayList<IEntityElement>();
			this._entityCollection.put(entity, entityElementList);
		}
		
		entityElementList.add(entityElement);
	}
	
	
	/**
	 * Merges into the existing list, skipping items already present by equals; an entity mapped to
	 * null gets a fresh list.
	 */
	public void addEntityElement(Entity entity, List<IEntityElement> entityElementList)
	{
		// Sprawdzenie czy istnieją wcześniej dodane dane encji.
		List<IEntityElement> entityElementListOrig = null;
		if (_entityCollection.containsKey(entity))
		{
			entityElementListOrig = _entityCollection.get(entity);
		}
		
		if (entityElementListOrig == null)
		{
			entityElementListOrig = new ArrayList<IEntityElement>();
			this._entityCollection.put(entity, entityElementListOrig);
		}
		
		for (IEntityElement item : entityElementList)
		{
			if (!entityElementListOrig.contains(item))
			{
				entityElementListOrig.add(item);
			}
		}
	}
	
	/**
	 * Stores the caller's list itself, replacing any earlier list, so later changes to it show up
	 * here.
	 */
	public void addEntityElementList(Entity entity, List<IEntityElement> entityElement) 
	{
		//Dodaje dane encji do kolekcji.
		this._entityCollection.put(entity, entityElement);
	}
	
	
	public final void clear()
	{
		_dataCollection.clear();
		_entityCollection.clear();
	}
	
	public boolean entityCollectionContainKey(Entity entity)
	{
		return _entityCollection.containsKey(entity);
	}
	
	/**
	 * Pobiera iterator dla listy danych.
	 * @return Iterator danych.
	 */
	public Iterator<EntityDataElement> getDataCollectionIterator() 
	{
		return this._dataCollection.iterator();
	}
	
	/**
	 * Pobiera listę aktywnych elementów danych.
	 * @param entity Encja elementów.
	 * @return Lista aktywnych elementów.
	 */
	public final List<IEntityElement> getEntityElementList(Entity entity) 
	{
		return this._entityCollection.get(entity);
	}
	
	
	/**
	 * Pobiera wartość encji z kolekcji danych.
	 * @param entityMapping Mapowanie encji.
	 * @param entity Encja.
	 * @return Wartość encji.
	 */
	public Object getEntityValueFromDataCollection(String entityMapping, Entity entity)
	{
		// Continues past rows that give null for the field, so a null stored in an earlier row
		// does not hide a value in a later one.
		Object result = null;
		
		Iterator<EntityDataElement> iterator = this._dataCollection.iterator();
		while (iterator.hasNext() && result == null)
		{
			EntityDataElement item = iterator.next();
			result = item.getValue(new EntityField(entity, entityMapping));
		}
		
		return result;
	}
	
	
	/**
	 * Unlike getEntityValueFromDataCollection, this reports the field present even when its stored
	 * value is null.
	 */
	public boolean isEntityValueFromDataCollection(String entityMapping, Entity entity)
	{
		boolean isIn = false;
		
		Iterator<EntityDataElement> iterator = this._dataCollection.iterator();
		while (iterator.hasNext() && !isIn)
		{
			EntityDataElement item = iterator.next();
			isIn = item.containsKey(new EntityField(entity, entityMapping));
		}
		
		return isIn;
	}
	
	/**
	 * Pobiera wartość encji z kolekcji encji.
	 * @param entityMapping Mapowanie encji.
	 * @param entity Encja.
	 * @return Wartość encji.
	 * @throws LibraryException 
	 */
	private Object getEntityValueFromEntityCollection(String entityMapping, Entity entity) throws LibraryException 
	{
		// Calls the getter on each element in list order; the first non-null result wins.
		Object result = null;
		
		if (this._entityCollection.containsKey(entity))
		{
			List<IEntityElement> elements = this._entityCollection.get(entity);
			Iterator<IEntityElement> iterator = elements.iterator();
			while (iterator.hasNext() && result == null) 
			{
				IEntityElement item = iterator.next();
				result = getValueFromEntityElement(item, entityMapping);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Pobiera pierwszą wartość z pierwszej listy.
	 * @return Pierwsza wartość z pierwszej listy.
	 */
	public Object getFirstDataValue() 
	{
	    if (this._dataCollection.size() > 0)
	    {
	        return this._dataCollection.get(0).getFirstValue();
	    }
	    return null;
	
	}
	
	/**
	 * Odświeża dane ładowanych encji.
	 * @throws Exception 
	 */
	public void reloadEntities() throws Exception 
	{
		// Each element with an identity is replaced in place by a freshly fetched one, keeping its
		// list position; elements without identity stay.
		if (hasEntity()) 
		{
			for (Map.Entry<Entity, List<IEntityElement>> entry : _entityCollection.entrySet())
			{
				final EntityDataProcessor processor = EntityDataProcessor.getInstance();
	            final ListIterator<IEntityElement> iterator = entry.getValue().listIterator();
	            while (iterator.hasNext())
	            {
	            	final IEntityElement item = iterator.next();
	                if (item.getIdentity() != null)
	                {
	                    iterator.set(processor.getEntity(item.getEntity(), item.getIdentity()));
	                }
	            }
			}
		}
    }
	
	/**
	 * Returns null only when the entity has no list; an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public IEntityElement getFirstElement(Entity entity)
	{
		List<IEntityElement> elementList = this._entityCollection.get(entity);
		if (elementList != null)
		{
			return elementList.get(0);
		}
		
		return null;
	}
	
	/**
	 * First element of the first entity added.
	 */
	public IEntityElement getFirstEntity()
	{
		if (this._entityCollection.size()>0)
		{
			List<IEntityElement> elementList = this._entityCollection.values().iterator().next();
			if (elementList != null) 
			{
				return elementList.get(0);
			}
		}
		
		return null;
	}
	
	/**
	 * Pobiera wartość encji.
	 * @param entity Encja.
	 * @param entityMapping Mapowanie encji.
	 * @return Wartość encji.
	 * @throws LibraryException 
	 */
	public Object getValue(Entity entity, String entityMapping) throws LibraryException 
	{
		// Data rows take precedence; a null found there falls through to the entity elements.
		Object result = null;
		
		//Pobiera wartość encji z kolekcji danych.
		result = this.getEntityValueFromDataCollection(entityMapping, entity);
		
		//Jeśli nie znaleziona wartość to szuka ją w kolekcji encji.
		if (result == null)
		{
			result = this.getEntityValueFromEntityCollection(entityMapping, entity);
		}
		
		return result;
	}
	
	/**
	 * Pobiera wartość encji.
	 * @param entityField Pole encji.
	 * @return Wartość encji.
	 * @throws LibraryException
	 */
	public Object getValue(EntityField entityField) throws LibraryException 
	{
		return this.getValue(entityField.getEntity(), entityField.getEntityMapping());
	}

	/**
	 * Czy dane posiadają elementy encji.
	 * @return Jeśli true to dane zawierają wiersze encji.
	 */
	public boolean hasEntity() 
	{
		return this._entityCollection.size() > 0;
	}

	/**
	 * Scalanie z zawartością danych.
	 * @param entityData Dane.
	 */
	public void merge(EntityData entityData) 
	{
		// Rows are appended even if already present; the other object's element lists replace
		// lists for the same entity and are shared, not copied.
		if (entityData != null) 
		{
		    this._dataCollection.addAll(entityData._dataCollection);
		    this._entityCollection.putAll(entityData._entityCollection);
		}
	}

	public void putAllEntityCollection(Map<Entity, List<IEntityElement>> tree)
	{
		_entityCollection.putAll(tree);
	}
	
	/**
	 * Ustawia wartość dla powiązanej encji dla pola.
	 * @param entity Encja.
	 * @param entityMapping Nazwa pola.
	 * @param value Wartość.
	 */
	public void setValue(Entity entity, String entityMapping, Object value) 
	{
		setValue(new EntityField(entity, entityMapping), value);
	}

	/**
	 * Ustawia wartość dla powiązanej encji dla pola.
	 * @param entityField Pole.
	 * @param value Wartość.
	 */
	public void setValue(EntityField entityField, Object value) 
	{
		//Pobiera obiekt przechowywujący poszczególne elementy relacji bazodanowej.
		EntityDataElement existsDataElement = null;
		// A new row holding only this field is found in no row by addEntityDataElement and so gets
		// appended.
		Iterator<EntityDataElement> iterator = this.getDataCollectionIterator();
		while (iterator.hasNext() && existsDataElement == null) 
		{
			final EntityDataElement item = iterator.next();
			if (item.containsKey(entityField)) 
			{
				existsDataElement = item;
			}
		}
		
		//Sprawdza czy istnieje wiersz z danymi.
		if (existsDataElement == null) 
		{
			existsDataElement = new EntityDataElement();
		}
		
		//Dodaje nowe dane (lub zastępuje).
		existsDataElement.put(entityField, value);
		
		//Dodaje dane do listy.
		this.addEntityDataElement(existsDataElement);
	}
	
	// Wywołuje przez refleksję metodę pobierającą (get + nazwa mapowania) elementu encji.
	private Object getValueFromEntityElement(IEntityElement item, String mappingName) throws LibraryException
	{		
		Object result = null;
		Method method = null;
			
		// Getter name is "get" plus the mapping as given, e.g. mapping "Name" calls getName();
		// getMethod sees public methods only, inherited ones included.
		String methodName = GetterPrefix + mappingName;
		
        try
        {
        	method = item.getClass().getMethod(methodName);
            if (method != null) 
            {
                result = method.invoke(item);
            }
        }
        catch (Exception ex)
        {
        	String text = Dictionary.getInstance().translate("ebd0c9ad-c942-4d56-b8ca-ca7a25f0022b", "Błąd w danych.", ContextType.Error);
        	String hint = "Nie można wywołać metody: " + methodName + " z encji: "+item.getClass().getName();
            // Any failure, such as a missing getter or an exception thrown inside it, becomes a
            // LibraryException carrying the cause.
            throw new LibraryException(text, hint, ex);
        }
        
        return result;
	}
}
