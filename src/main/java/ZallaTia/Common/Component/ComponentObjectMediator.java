/*
 * Links an Android Activity, a component and the object it drives, and forwards property setup,
 * data requests and activation changes between them. Subclasses supply the abstract steps such as
 * initialize, doAction, setObjectProperty and getData. The base class only stores state and
 * delegates. setComponent must run before initializeObjectProperties, componentActive or any of
 * the data getters, because each of them dereferences the component without a null check.
 * setActivity must run before showMessage and getTitle. The OnActivateChanged and OnGetBinaryData
 * callbacks are optional: when unset, the first does nothing and the second returns null.
 */
package ZallaTia.Common.Component;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Entity.IEntityElement;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.LayoutData;
import ZallaTia.Common.OnComponentValidation;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.Iterator;

/**
 * Obiekt pośredniczący pomiędzy Aktywnością a komponentem.
 */
public abstract class ComponentObjectMediator implements IDataSupport {


    /**
     * Stays null until setActivity is called; showMessage and getTitle dereference it directly.
     */
    protected Activity _activity;
    private IComponent _component;
    private Object _object;
    private IComponent _parentComponent;
    /**
     * setParentComponent keeps this in step with the parent reference. setParentComponentId can
     * also change it alone, so the two may disagree.
     */
    private Integer _parentComponentId;
    private OnActivateChanged _activateChanged;
    private OnGetBinaryData _getBinaryData;
    protected ComponentObjectProperties _properties = null;


    /**
     * Obiekt pośredniczący pomiędzy Aktywnością a komponentem.
     */
    public ComponentObjectMediator() {
        super();
        _component = null;
        _object = null;
        _activateChanged = null;
        _activity = null;
        _getBinaryData = null;
    }


    /**
     * Throws NullPointerException if setComponent has not been called yet.
     */
    protected void componentActive(boolean active) throws Exception {
        _component.setIsActive(active);
    }

    protected IComponent getParentComponent() {
        return _parentComponent;
    }


    public void setParentComponent(IComponent c) {
        _parentComponent = c;

        // A null parent clears the stored id as well, so a stale id never outlives its parent.
        _parentComponentId = (c != null ? c.getComponentId() : null);
    }


    public ComponentObjectProperties getObjectProperties() {
        return this._properties;
    }

    protected OnComponentValidation _onComponentValidation;

    public OnComponentValidation getOnComponentValidation() {
        return _onComponentValidation;
    }


    public void setOnComponentValidation(OnComponentValidation value) {
        _onComponentValidation = value;
    }


    public Activity getActivity() {
        return _activity;
    }


    public void setActivity(Activity value) {
        _activity = value;
    }


    public IComponent getComponent() {
        return _component;
    }


    /**
     * Rejects null with a LibraryException carrying a translated message, so once set the
     * component can be replaced but never cleared.
     */
    public void setComponent(IComponent value) throws LibraryException {
        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("5349e22e-0088-4b4e-9ea8-b5a67420c5c8", "Komponent nie może być nullem.", ContextType.Error));
        }
        _component = value;
    }


    public Object getObject() {
        return _object;
    }


    /**
     * Same null rule as setComponent: getObject returns null only before the first successful
     * call.
     */
    public void setObject(Object value) throws LibraryException {
        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("1da692e4-7b1b-4f26-8dc0-d886d3b72223", "Obiekt nie może być nullem.", ContextType.Error));
        }
        _object = value;
    }


    public void setObjectProperties(ComponentObjectProperties value) throws LibraryException {
        if (value == null) {
            throw new LibraryException(Dictionary.getInstance().translate("265882ce-98cb-42b1-b685-b985251f933f", "Właściwości obiektu nie mogą być nullem.", ContextType.Error));
        }
        _properties = value;
    }


    /**
     * Replays each stored property, in list order, through the subclass's setObjectProperty. The
     * custom extension is then told that properties are set. The property set is optional, but the
     * component is required here. If any setObjectProperty call throws, afterObjectPropertiesSet
     * is skipped.
     */
    public void initializeObjectProperties() throws Exception {

        if (_properties != null) {
            Iterator<ComponentObjectProperty> iter = _properties.getListIterator();
            while (iter.hasNext()) {
                ComponentObjectProperty prop = iter.next();
                setObjectProperty(prop.getAttribute(), prop.getValue());
            }
        }

        IComponentCustomExtension customExtension = this._component.getComponentCustomExtension();
        if (customExtension != null) {
            customExtension.afterObjectPropertiesSet();
        }
    }


    public abstract void initialize(IControlContainer container, LayoutData layoutData) throws Exception;


    /**
     * The default returns no data; subclasses that expose data override it.
     */
    public IComponentData getComponentData() {
        return null;
    }


    public abstract void doAction(Action currentExecutionAction, IComponentData actionResult) throws Exception;


    public abstract void parentActive(boolean active) throws Exception;


    /**
     * Does nothing when no listener is registered, so subclasses can call it unconditionally.
     */
    protected void onActivateChanged(IComponent component, boolean active) throws Exception {
        if (_activateChanged != null) {
            _activateChanged.activateChanged(component, active);
        }
    }


    public void setOnActivateChanged(OnActivateChanged value) {
        _activateChanged = value;
    }


    /**
     * Passes the id straight to the registered provider, or yields null when none is set.
     */
    protected byte[] onGetBinaryData(int globalBinDataID) {
        return _getBinaryData != null ? _getBinaryData.getBinaryData(globalBinDataID) : null;
    }


    public void setOnGetBinaryData(OnGetBinaryData value) {
        _getBinaryData = value;
    }


    public void showMessage(String message) {
        // Uses the application context so the toast does not hold the activity itself.
        Context context = _activity.getApplicationContext();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }


    /**
     * This and the next four accessors delegate to the component, which must already be set.
     */
    public IComponentData getComponentSharedData() {
        return _component.getSharedComponentData();
    }


    public IComponentData getComponentStaticData() {
        return _component.getStaticComponentData();
    }


    public IComponentData getComponentGlobalData() {
        return _component.getGlobalComponentData();
    }


    public Iterator<IComponentDataProperty> getDataPropertiesIterator() {
        return _component.getDataProperties().iterator();
    }


    /**
     * Only an IControl object yields a value. Any other object, or an unset object, gives null
     * instead of an error.
     */
    public Object getObjectValue() throws Exception {
        Object result = null;
        if (_object instanceof IControl) {
            IControl control = (IControl) _object;
            result = control.getValue();
        }

        return result;
    }


    public Iterator<IComponentDataProperty> getDataSourcePropertiesIterator() {
        return _component.getDataSourceProperties().iterator();
    }


    public abstract void setObjectProperty(int name, String value) throws Exception;


    public abstract void afterInitializeChildren() throws Exception;


    @Override
    public abstract IComponentData getData(DataRequestList requestList) throws Exception;


    public abstract boolean getVisibility(IEntityElement entityElement) throws Exception;


    public abstract void passRefreshGlobalDataAction() throws Exception;


    public abstract void passRefreshSharedDataAction() throws Exception;


    public abstract void passRefreshStaticDataAction() throws Exception;


    public String getTitle() {
        // Fails with NullPointerException if the activity is unset or its title is null.
        return _activity.getTitle().toString();
    }


    public interface OnGetBinaryData {
        /**
         * Receives the globalBinDataID that onGetBinaryData passes in.
         */
        byte[] getBinaryData(int mediatorAttryibuteKey);
    }


    public Integer getParentComponentId() {
        return _parentComponentId;
    }


    public void setParentComponentId(Integer value) {
        // Overrides the id without touching the parent reference.
        _parentComponentId = value;
    }
}
