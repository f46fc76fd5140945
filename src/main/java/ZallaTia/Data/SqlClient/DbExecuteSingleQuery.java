/*
 * Holds query parameters that each carry a single value, for a query run once.
 * _parameterValueCounter becomes 1 after values are supplied by either add method and returns to 0
 * after setParameterList.
 */
package ZallaTia.Data.SqlClient;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbExecuteSingleQuery extends DbExecuteQuery{

    /**
     * Appends without clearing, so parameters already stored are kept.
     */
    public void addParameterListWithValue(List<DbParameterSingleValue> parameterSingleValueList){
        _parameterValueCounter=1;
        _parameterList.addAll(parameterSingleValueList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addParameterValues(Map<String, Object> parameterValues){
        // Every stored parameter is assumed to be a DbParameterSingleValue. A name absent from the
        // map yields null.
        for (DbParameterSingleValue parameter: (List<DbParameterSingleValue>)(Object)_parameterList) {
            parameter.addValue(parameterValues.get(parameter.getName()));
        }
        _parameterValueCounter=1;
    }

    public Object getValueByName(String name){
        Iterator<DbParameter> parametersIterator = getParametersIterator();
        DbParameter process = null;
        // The first match by name is used; if no parameter has that name, the result is null.
        while(parametersIterator.hasNext() && process == null) {
            DbParameter dbParameter = parametersIterator.next();
            if (dbParameter.getName().equals(name)){
                process = dbParameter;
            }
        }
        return (process != null ? ((DbParameterSingleValue)process).getValue(): null);
    }

    @Override
    public void setParameterList(List<DbParameter> parameterList) {
        _parameterList.clear();
        _parameterValueCounter=0;
        _parameterList.addAll(parameterList);
    }

}
