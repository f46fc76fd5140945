/*
 * Lists the errors of one document through the DocumentErrorList repository and opens a detail
 * card for the chosen row. onCreate builds a vertical layout with a full-size MultiRowList,
 * defines its columns with ColumnsDataFactory, and passes this window's container data on to
 * initializeList. A click copies the selected row's error columns into container data for the
 * detail window and starts that window.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * The errors the server reported for one document (DocumentId and Type of the Document entity in
 * the container data). A row opens the error's detail card.
 */
class DocumentErrorListActivity : BaseListActivity() {

    private val _onItemClicked = object : OnItemClicked {
        // The position is not used; showError reads the list's selected rows instead.
        override fun itemClicked(position: Int) {
            showError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = resources.getString(R.string.MenuDocumentErrorsLabel)
        setWindowTitle(title)
        // May be null; it is passed on as is to initializeList.
        val data = (application as WaproMobileApplication).getContainerData(WindowType.DocumentError.value) as EntityData?

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)
        _listView = MultiRowList(this, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        _listView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(_listView)
        _listView?.setTitle(title)
        _listView?.setOnItemClicked(_onItemClicked)

        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.DocumentErrorList)
        // The columns are created for the same repository type that the identity names.
        initializeList(RepositoryIdentity(RepositoryType.DocumentErrorList.value), 1, factory.columnsData, data)
    }

    private fun showError() {
        // Without a selected row, nothing opens.
        val row = _listView?.selectedItems?.firstOrNull() ?: return
        try {
            val entity = Entity(EntityType.DocumentError.value)
            val data = EntityData()
            // All seven columns are copied, although the detail card reads only PositionName, Name
            // and Description.
            for (name in ErrorColumns) data.setValue(entity, name, row.getValueAsObject(name))
            val application = application as WaproMobileApplication
            // Stored under the detail window's key, which DocumentErrorDetailActivity reads in
            // onCreate.
            application.addContainerData(WindowType.DocumentErrorDetail.value, data)
            application.startActivity(WindowType.DocumentErrorDetail)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        private val ErrorColumns = arrayOf("DocumentId", "Type", "DocumentDetailId", "ErrorTypeId", "Name", "Description", "PositionName")
    }
}
