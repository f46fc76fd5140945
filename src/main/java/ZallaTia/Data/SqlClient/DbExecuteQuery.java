/*
 * Holds SQL text with an ordered parameter list that subclasses fill; the value-set count tells
 * DbCommand how many times to run the statement.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Exception.LibraryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQL text with named parameters (@Name) and the number of value sets they hold.
 */
public abstract class DbExecuteQuery {
    protected final List<DbParameter> _parameterList = new ArrayList<>();
    protected int _parameterValueCounter;
    private String _queryTemplate;

    public String getQueryTemplate() {
        return _queryTemplate;
    }

    public void setQueryTemplate(String queryTemplate) {
        _queryTemplate = queryTemplate;
    }

    public List<DbParameter> getParameterList() {
        return _parameterList;
    }

    public abstract void setParameterList(List<DbParameter> parameterList) throws LibraryException;

    public Iterator<DbParameter> getParametersIterator() {
        return _parameterList.iterator();
    }

    public abstract void addParameterValues(Map<String, Object> parameterValues);

    public int getParameterValueCounter() {
        return _parameterValueCounter;
    }
}
