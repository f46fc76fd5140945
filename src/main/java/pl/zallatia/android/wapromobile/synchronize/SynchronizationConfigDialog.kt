/*
 * Wraps a searchable single-choice list dialog over the servers of an
 * ISynchronizationServerManager. The constructor builds the rows once and marks the row of the
 * server the manager has selected. When the user changes the selection, the listener finds the
 * server by row id, stores it in the manager, saves, and notifies the OnSynchronizationServerSet
 * listener. The rows are never rebuilt after construction, so servers added to the manager later
 * do not appear in the list.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Controls.ChoiceList.ChoiceListCustomDataSourceDialog
import ZallaTia.Controls.ChoiceList.ChoiceListRow
import ZallaTia.Controls.Events.OnSelectedChanged

import android.content.Context

class SynchronizationConfigDialog {
    companion object {
        /**
         * Translated once when the companion is initialized and shared by every dialog. setTitle
         * can replace it for one instance.
         */
        private val TitleText = Dictionary.getInstance().translate(
                "5dd2e66b-036a-437e-af9e-79435d093f2b",
                "Wybierz system.",
                ContextType.UserMessage)
    }

    private var _selectedServer: SynchronizationServerInfo? = null
    private lateinit var _choiceDialog: ChoiceListCustomDataSourceDialog
    private val _synchronizationServerList: ISynchronizationServerManager
    private var _serverSetListener: OnSynchronizationServerSet? = null
    /**
     * If no server has the chosen row id, getServerById returns null, the manager stores null and
     * the server-set listener is skipped.
     */
    private val _selectedChanged = object: OnSelectedChanged {
        override fun selectedChanged() {
            val serverId = _choiceDialog.getSelectedItem().getId()
            _selectedServer = getServerById(serverId)
            savePreferences()
        }
    }

    @Throws(Exception::class)
    constructor(context: Context, synchronizationServerList: ISynchronizationServerManager) {
        _choiceDialog = ChoiceListCustomDataSourceDialog(context)
        _synchronizationServerList = synchronizationServerList
        _choiceDialog.setChoiceMode(1)
        _choiceDialog.setOnSelectedValues(_selectedChanged)

        _choiceDialog.setEnableSearch(true)
        _choiceDialog.setChoiceDialogTitle(TitleText)
        _choiceDialog.setEnableSingleSelector(true)

        val data = initializeDatabaseList()
        _choiceDialog.setDataSource(data)
    }

    /**
     * Also sets _selectedServer from the manager, so it holds the saved server before the user
     * picks one. A server with a null name shows as an empty row.
     */
    private fun initializeDatabaseList(): List<ChoiceListRow>
    {
        // Rows are pre-selected by matching the server id.
        _selectedServer = _synchronizationServerList.getSelectedServer()

        val rowList = ArrayList<ChoiceListRow>()
        val it: Iterator<SynchronizationServerInfo> = _synchronizationServerList.iterator()
        while (it.hasNext()) {
            val server = it.next()
            val name: String = server.name ?: ""
            val id: Int = server.id
            val row = ChoiceListRow(id, name)

            // Matches by id, not by object identity, so an equal-id copy still pre-selects its
            // row.
            if (_selectedServer != null && _selectedServer!!.id == id)
                row.setSelected(true)
            rowList.add(row)
        }
        return rowList
    }

    protected fun loadPreferences() {
        _selectedServer = _synchronizationServerList.getSelectedServer()
    }

    /**
     * Order matters: the selection is stored and saved before the listener runs. An exception from
     * the listener propagates to the selection callback.
     */
    @Throws(Exception::class)
    protected fun savePreferences() {
        _synchronizationServerList.setSelectedServer(_selectedServer)
        _synchronizationServerList.save()
        _serverSetListener?.let {
            val server = _selectedServer
            if (server != null)
                it.serverSet(server)
        }
    }

    fun setOnSynchServerSet(listener: OnSynchronizationServerSet?) {
        _serverSetListener = listener
    }

    /**
     * Clears the selected server and saves the cleared selection.
     */
    fun clearConfig() {
        // Unlike savePreferences, this does not notify the server-set listener.
        _synchronizationServerList.setSelectedServer(null)
        _synchronizationServerList.save()
        _selectedServer = null
    }

    @Throws(Exception::class)
    fun setTitle(title: String?) {
        _choiceDialog.setChoiceDialogTitle(title)
    }

    fun setActionButtonText(text: String?) {
        _choiceDialog.setChoiceActionText(text)
    }

    fun setCancelButtonText(text: String?) {
        _choiceDialog.setChoiceCancelText(text)
    }
    @Throws(Exception::class)
    fun show() {
        _choiceDialog.showList()
    }

    /**
     * Linear scan in the manager's iteration order. If ids repeat, the first match wins.
     */
    private fun getServerById(serverId: Int): SynchronizationServerInfo? {
        val it = _synchronizationServerList.iterator()
        while (it.hasNext()) {
            val server = it.next()
            if (server.id == serverId)
                return server
        }
        return null
    }
}
