/*
 * A value holder for one property change: the changed object, the property name, and its old and
 * new values. All are set in the constructor and read through getters, with no setters.
 * OtherFolioPart.updateWith builds a list of these and dispatches it through its changed signal.
 */
package pl.evdedex.kuchnia.google.play.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T> {
/*
 Fields
 ======
*/    
    private T _changedObject;
    
    private String _propertyName;
    
    private Object _oldValue;
    
    private Object _newValue;
    
    /**
     * Wraps one change in a new single-entry ArrayList, for callers that dispatch a change list
     * holding just that change.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject,
                                                         String propertyName,
                                                         Object oldValue,
                                                         Object newValue) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return changes;
    }

/*
 Methods
 =======
*/
    
    public PropertyChange(T changedObject, 
                          String propertyName,
                          Object oldValue,
                          Object newValue) {
        super();
        _changedObject = changedObject;
        _propertyName  = propertyName;
        _oldValue      = oldValue;
        _newValue      = newValue;
    }
    
    /**
     * @return the changedObject
     */
    public T getChangedObject() {
        return _changedObject;
    }

    /**
     * @return the propertyName
     */
    public String getPropertyName() {
        return _propertyName;
    }

    /**
     * @return the oldValue
     */
    public Object getOldValue() {
        return _oldValue;
    }

    /**
     * @return the newValue
     */
    public Object getNewValue() {
        return _newValue;
    }
}
