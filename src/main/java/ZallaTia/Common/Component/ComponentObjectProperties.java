/*
 * Keeps an ordered list of component object properties, which the mediator replays in order during
 * initialization. add and addAll append without checks, so duplicates are possible. addWithCheck
 * merges by attribute under an entity-id precedence rule. getList returns the live list, so
 * changes made through it affect later lookups.
 */
package ZallaTia.Common.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentObjectProperties {
    List<ComponentObjectProperty> _list;


    public ComponentObjectProperties() {
        _list = new ArrayList<ComponentObjectProperty>();
    }


    public void add(ComponentObjectProperty property) {
        _list.add(property);
    }


    public void addAll(List<ComponentObjectProperty> collection) {
        _list.addAll(collection);
    }


    public List<ComponentObjectProperty> getList() {
        return _list;
    }


    public Iterator<ComponentObjectProperty> getListIterator() {
        return _list.iterator();
    }


    /**
     * Wyszukuje właściwość, jeśli jest już w liście, podmienia jej wartość wartością przekazanej wartości, inaczej dodaje nową pozycję do listy
     */
    public void addWithCheck(ComponentObjectProperty property) {
        // Only the first entry with the same attribute is considered.
        ComponentObjectProperty listProperty = findProperty(property.getAttribute());

        if (listProperty != null) {
            int newId = property.getEntityId();
            int oldId = listProperty.getEntityId();
            String newValue = property.getValue();

            // Value and id are replaced together, and only as follows. Old -111 can be replaced by
            // new -107 or -108. Old -107 can be replaced only by new -108. Any other old id is
            // kept. For example, an old -107 with a new -111 stays unchanged. The incoming object
            // is never inserted when its attribute already exists.
            switch (oldId) {
                case -111:
                    if (newId == -107 || newId == -108) {
                        listProperty.setValue(newValue);
                        listProperty.setEntityId(newId);
                    }
                    break;
                case -107:
                    if (newId == -108) {
                        listProperty.setValue(newValue);
                        listProperty.setEntityId(newId);
                    }
                    break;
            }
        } else {
            _list.add(property);
        }
    }


    /**
     * A linear scan that breaks on the iteration after a match, so the first matching entry wins
     * and null means no match.
     */
    private ComponentObjectProperty findProperty(int attribute) {
        ComponentObjectProperty result = null;
        for (ComponentObjectProperty prop : _list) {
            if (result != null) {
                break;
            }

            if (prop.getAttribute() == attribute) {
                result = prop;
            }
        }
        return result;
    }

}
