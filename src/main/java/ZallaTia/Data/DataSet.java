package ZallaTia.Data;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

/**
 * A named container of tables. The collection is created with this set as its owner.
 */
public class DataSet {
    // region Private members
    private final DataTableCollection _collection;
    private final String _name;
    private IDataRowChanged _dataRowChanged;
    // endregion

    // region Constructors
    /**
     * Tworzy pusty DataSet.
     * <br/><b />
     * @param dataSetName   nazwa zbioru.
     */
    public DataSet(String dataSetName) {
        _collection = new DataTableCollection(this);
        _name = dataSetName;
    }

    /**
     * Tworzy pusty DataSet bez ustawienia nazwy.
     * <br/><b />
     */
    public DataSet() {
        this("");
    }
    // endregion

    // region Public methods
    /**
     * Metoda dodająca nową tabelę.
     * <br/><b />
     * @param table Dodawana tabela. Jeżeli tabela z taką nazwą istnieje w zbiorze - zostanie nadpisana.
     */
    public final void addTable(DataTable table) throws LibraryException {
        // Null is rejected here with a LibraryException.
        if (table == null)
            throw new LibraryException(Dictionary.getInstance().translate("6d0adfa9-9c97-4a82-8fa9-c86ec11560d7", "Cannot add null table.", ContextType.Error));

        if (!_collection.contains(table)) {
            _collection.add(table);
        } else {
            // W przypadku gdy tabela zawierająca takie same dane istnieje zostanie nadpisana ponownie.
            DataTable existingTbl = _collection.getTable(table.getName());
            if (existingTbl != table) {
                existingTbl.getRows().clear();
                existingTbl.getRows().setFilteredRows(null);
                existingTbl.loadColumns(table.getColumns());
                for (DataRow row : table.getRows())
                    existingTbl.loadDataRow(row.getContentCopy());
            }
        }
    }

    /**
     * Metoda usuwająca wszystkie tabele z kolekcji.
     */
    public final void clear() {
        this._collection.clear();
    }

    /**
     * Zwraca nazwę DataSeta
     * @return nazwa
     */
    public final String getName() {
        return _name;
    }

    /**
     * Zwraca obiekt reprezentujący kolekcję tabel
     * @return Obiekt kolekcji tabel.
     */
    public final DataTableCollection getTables() {
        return _collection;
    }

    public final void loadDataTable(DataTable[] tables) {
        // Unlike addTable, this does no null check and does not look for an existing table.
        for (DataTable table : tables)
            _collection.add(table);
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged) {
        // TODO: Metody sprawdzające poprawność przypisywanych wartości
        _dataRowChanged = dataRowChanged;
        // Only tables present now get the listener. Tables added later do not.
        for (DataTable table : _collection)
            table.setDataRowChanged(_dataRowChanged);
    }
    // endregion
}
