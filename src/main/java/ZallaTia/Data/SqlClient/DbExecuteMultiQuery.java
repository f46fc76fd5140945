/*
 * Holds query parameters that each carry a list of values, with _parameterValueCounter kept equal
 * to the number of value sets stored. setParameterList replaces the parameters and requires all of
 * them to have the same number of values. addParameterValues appends one value per parameter,
 * taken from a map keyed by name. getValueByName reads one value by parameter name and position.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbExecuteMultiQuery extends DbExecuteQuery{

    @Override
    @SuppressWarnings("unchecked")
    public void addParameterValues(Map<String, Object> parameterValues) {
        // Every stored parameter is treated as a DbParameterMultiValue. A parameter whose name is
        // absent from the map gets null.
        for (DbParameterMultiValue parameter: (List<DbParameterMultiValue>)(Object)_parameterList) {
            parameter.addValue(parameterValues.get(parameter.getName()));
        }
        // Each call adds one value set, so 3 values per parameter becomes 4.
        _parameterValueCounter++;
    }

    public Object getValueByName(String name, int index){
        Iterator<DbParameter> parametersIterator = getParametersIterator();
        DbParameter process = null;
        // The first parameter with a matching name is used; if none matches, the result is null.
        while(parametersIterator.hasNext() && process == null) {
            DbParameter dbParameter = parametersIterator.next();
            if (dbParameter.getName().equals(name)){
                process = dbParameter;
            }
        }
        return (process != null ? ((DbParameterMultiValue)process).getValueAt(index): null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParameterList(List<DbParameter> parameterList) throws LibraryException {
        // The parameters are stored before validation, so on a mismatch the new list stays in
        // place while the counter remains 0.
        _parameterList.clear();
        _parameterValueCounter=0;
        _parameterList.addAll(parameterList);
        int valuesCount = 0;

        Iterator<DbParameter> iterator = parameterList.iterator();
        // The first parameter's value count is the reference; an empty list leaves it at 0.
        if (iterator.hasNext()){
            DbParameterMultiValue parameter = (DbParameterMultiValue)(Object)iterator.next();
            valuesCount = parameter.getValueList().size();
        }

        boolean hasAllTheSameValuesCount = true;
        // For value counts 2, 2 and 3, the loop stops at the third parameter and the method
        // throws.
        while (iterator.hasNext() && hasAllTheSameValuesCount) {
            DbParameterMultiValue parameter = (DbParameterMultiValue)(Object)iterator.next();
            if (valuesCount != parameter.getValueList().size()) {
                hasAllTheSameValuesCount = false;
            }
        }

        if (!hasAllTheSameValuesCount)
            throw new LibraryException(Dictionary.getInstance().translate("87149dc0-73cb-4d75-beac-f2240a4032e0","Parametry zapytania nie mogą mieć różnej liczby wartości.", ContextType.Error));

        _parameterValueCounter=valuesCount;
    }

}
