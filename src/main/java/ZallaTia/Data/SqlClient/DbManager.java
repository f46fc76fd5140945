/*
 * Creates and keeps database connectors for one provider type and one set of credentials: a
 * default connector plus any number of connectors stored under names. Only the SqlLite provider
 * yields a connector; any other provider except None gets null back. getDbConnector() opens the
 * default connector on every call, while named connectors are returned unopened. Both destroy
 * methods close a connector before dropping it.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import java.util.HashMap;
import java.util.Map;

public class DbManager {
    private DbCredentials _credentials;
    private final Map<String,IDbConnector> _dbConnectorDictionary;
    private IDbConnector _defaultDbConnector;
    private ProviderType _providerType;

    public DbManager(ProviderType providerType, DbCredentials credentials) throws LibraryException {
        _credentials=null;
        _dbConnectorDictionary = new HashMap<>();
        _defaultDbConnector=null;
        // _providerType stays None until both checks pass, so a failed constructor keeps no
        // provider or credentials.
        _providerType=ProviderType.None;
        if (providerType == ProviderType.None)
            throw new LibraryException(Dictionary.getInstance().translate("fff77574-0aea-4dca-85db-fc638be6d2fc","Dostawca bazy danych nie może być typu 'None'.", ContextType.Error));
        if (credentials == null)
            throw new LibraryException(Dictionary.getInstance().translate("2d798796-611b-49fa-b45f-896cdf79cb83","Parametry połączenia z bazą danych nie mogą być nullem.", ContextType.Error));
        _providerType = providerType;
        _credentials = credentials;
    }

    private void closeDbConnector(IDbConnector iDbConnector) throws LibraryException {
        if (iDbConnector != null) {
            iDbConnector.close();
        }
    }

    private IDbConnector createDbConnector(String name) throws LibraryException {
        // A name already in the map returns the stored connector, so repeated calls with one name
        // share a single instance. A null name is a valid HashMap key.
        IDbConnector dbConnector = _dbConnectorDictionary.get(name);
        if (dbConnector == null){
            switch (_providerType) {
                case None:
                    throw new LibraryException(Dictionary.getInstance().translate("67d01e58-bdfc-4eca-b60a-34238bad4628","Nie można utworzyć połączenia typu 'None'.", ContextType.Error));
                case SqlLite:
                    dbConnector = new SQLiteConnector(_credentials);
                    _dbConnectorDictionary.put(name,dbConnector);
                    break;
                default:
                    break;
            }
        }
        return dbConnector;
    }

    private IDbConnector createDefaultDbConnector() throws LibraryException {
        switch (_providerType) {
            case None:
                throw new LibraryException(Dictionary.getInstance().translate("67d01e58-bdfc-4eca-b60a-34238bad4628","Nie można utworzyć połączenia typu 'None'.", ContextType.Error));
            case SqlLite:
                // Created once and then reused, but open() runs on every call, whether the
                // connector is new or reused.
                if (_defaultDbConnector == null) {
                    _defaultDbConnector = new SQLiteConnector(_credentials);
                }
                _defaultDbConnector.open();
                break;
            default:
                break;
        }
        return _defaultDbConnector;
    }

    public final void destroyDbConnector() throws LibraryException {
        closeDbConnector(_defaultDbConnector);
        // Cleared only after close returns, so if close throws, the reference is kept. Otherwise
        // the next getDbConnector() builds a new connector.
        _defaultDbConnector = null;
    }

    public final void destroyDbConnector(String name)throws LibraryException {
        // For an unknown name, nothing is closed and the remove does nothing.
        closeDbConnector(getNamedDbConnector(name));
        _dbConnectorDictionary.remove(name);
    }

    public final IDbConnector getDbConnector() throws LibraryException {
        return createDefaultDbConnector();
    }

    public final IDbConnector getDbConnector(String name) throws LibraryException{
        return createDbConnector(name);
    }

    private IDbConnector getNamedDbConnector(String name) {
        return _dbConnectorDictionary.get(name);
    }

}
