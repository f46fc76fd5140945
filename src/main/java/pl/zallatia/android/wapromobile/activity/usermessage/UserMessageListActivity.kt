/*
 * Lists user messages in a MultiRowList ordered by message date, newest first. onCreate reads
 * optional Int Limit and Status filters from the application's container data for the list window,
 * or builds filter data holding only the default limit. It then sets up the columns and loads the
 * list with that data. Clicking a row passes the selected message id to the card window through
 * container data, starts the card and sets a flag. On the next onResume the flag is cleared and
 * the list is reloaded with the current limit and status, then sorted again.
 */
package pl.zallatia.android.wapromobile.activity.usermessage

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType

class UserMessageListActivity: BaseListActivity() {

    /**
     * Set when a card is opened; onResume clears it and refreshes the list once.
     */
    private var _isDataChanged: Boolean = false
    /**
     * Default row limit, kept when container data gives no Int Limit.
     */
    private var _limit: Int? = 10000
    /**
     * Stays null unless container data supplies an Int Status, and is passed to refresh as is.
     */
    private var _status: Int? = null

    /**
     * The clicked position is not used; showUserMessage reads the list's selected items instead.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            showUserMessage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setWindowTitle(resources.getString(R.string.UserMessageListTitle))

        var application = getApplication() as WaproMobileApplication

        var data = application.getContainerData(WindowType.UserMessages.value) as EntityData?
        if (data != null) {
            val entity = Entity(EntityType.UserMessage.value);
            try {
                // A value that is not an Int is ignored, so _limit keeps its default of 10000.
                var limitValue = data.getValue(entity, "Limit")
                if (limitValue != null) {
                    if (limitValue is Int) {
                        _limit = limitValue
                    }
                }

                var statusValue = data.getValue(entity, "Status")
                if (statusValue != null) {
                    if (statusValue is Int) {
                        _status = statusValue
                    }
                }
            } catch (exception: LibraryException) {
                ExceptionHandler.handleException(exception)
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        } else {
            // Without container data, the filter holds only Limit; Status is left unset here,
            // while filterList sets both.
            data = EntityData()
            data.setValue(Entity(EntityType.UserMessage.value), "Limit", _limit)
        }

        val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.user_messages_list, null)
        setContentView(view)

        _listView = findViewById<MultiRowList>(R.id.userMessagesListView)
        _listView?.setTitle(resources.getString(R.string.UserMessageListTitle))

        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.UserMessageList)
        factory.setSort("MessageDate", SortDirection.Descending)

        val columnsData = factory.columnsData

        _listView?.setOnItemClicked(_onItemClicked)

        // The first load uses data, which is either the received container data or the limit-only
        // data built above.
        initializeList(RepositoryIdentity(RepositoryType.UserMessageList.value),
                1, columnsData, data)

        // Applies the descending date order after the list has been initialized.
        sort("MessageDate", SortDirection.Descending)
    }

    override fun onResume() {
        super.onResume()
        // Exceptions from reloading go to ExceptionHandler and do not escape onResume.
        try {
            if (_isDataChanged) {
                // Cleared before the reload, so a failing filterList is not retried on every
                // resume.
                _isDataChanged = false
                filterList()
            }
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    private fun filterList() {
        // New filter data is built from the fields rather than reusing the data from onCreate.
        val data = EntityData()
        val entity = Entity(EntityType.UserMessage.value)
        data.setValue(entity, "Limit", _limit)
        data.setValue(entity, "Status", _status)

        _listView?.refresh(data)
        // Sorting runs after refresh, so it applies to the reloaded rows.
        _listView?.sort()
    }

    private fun showUserMessage() {
        // A missing list or an empty selection gives an empty list, and then no card is opened.
        var selectedItems = _listView?.selectedItems ?: emptyList<DataRow>()
        if (selectedItems.size > 0) {
            // Only the first selected row is used.
            var messageId = selectedItems[0].getValueAsInt("MessageId")

            val application = getApplication() as WaproMobileApplication
            val data = EntityData()
            data.setValue(Entity(EntityType.UserMessage.value), "MessageId", messageId)

            // The data is stored before the card starts because the card reads it in onCreate
            // under this window key.
            application.addContainerData(WindowType.UserMessageCard.value, data)
            application.startActivity(WindowType.UserMessageCard)

            // the list is refreshed on return, as the message is marked read
            _isDataChanged = true
        }
    }

}
