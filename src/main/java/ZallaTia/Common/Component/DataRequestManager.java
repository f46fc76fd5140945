/*
 * Groups data request lists by control id for one collection pass. Repeated requests for the same
 * id are merged into one list, and clear resets the collection between passes.
 */
package ZallaTia.Common.Component;

import java.util.HashMap;
import java.util.Map;

public class DataRequestManager {
    private final Map<Integer, DataRequestList> _requestCollection;


    public DataRequestManager() {
        _requestCollection = new HashMap<Integer, DataRequestList>();
    }


    public void clear() {
        _requestCollection.clear();
    }


    public Map<Integer, DataRequestList> getRequest() {
        return _requestCollection;
    }


    /**
     * The first list for an id is stored by reference, and later lists are appended into it, so
     * the caller's original list is mutated.
     */
    public void setRequest(int controlId, DataRequestList requestList) {
        if (_requestCollection.containsKey(controlId)) {
            DataRequestList list = _requestCollection.get(controlId);
            list.addAll(requestList);
        } else {
            _requestCollection.put(controlId, requestList);
        }
    }
}
