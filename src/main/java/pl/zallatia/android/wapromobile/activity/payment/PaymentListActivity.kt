/*
 * Lists recorded payments in a list built in code, with an Add menu item that opens the payment
 * editor. onCreate builds the layout and loads the PaymentList repository with no context data,
 * newest PaymentDate first. onResume reloads and sorts again each time the window returns to the
 * foreground, so a payment saved in the editor shows up on return.
 */
package pl.zallatia.android.wapromobile.activity.payment

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * The recorded payments (dbo_Payment), newest first; paid ones in green, failed ones in red. Add
 * opens the payment editor for a payment not tied to a listed document.
 */
class PaymentListActivity : BaseListActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = resources.getString(R.string.payments_show)
        setWindowTitle(title)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)
        _listView = MultiRowList(this, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        _listView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(_listView)
        _listView?.setTitle(title)
        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.PaymentList)
        initializeList(RepositoryIdentity(RepositoryType.PaymentList.value), 1, factory.columnsData, null)
        sort("PaymentDate", SortDirection.Descending)
    }

    override fun onResume() {
        super.onResume()
        try {
            // The list is reloaded with empty context data, matching the null given at creation,
            // and sorted again because the reload brings fresh rows.
            _listView?.refresh(EntityData())
            _listView?.sort()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The item is added only when the base class allows the menu; true is returned either way.
        if (super.onPrepareOptionsMenu(menu))
            menu.add(Menu.FIRST, MenuAdd, Menu.NONE, resources.getString(R.string.menu_add))
                .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item is handled by the base class.
        if (item.itemId != MenuAdd) return super.onOptionsItemSelected(item)
        val application = application as WaproMobileApplication
        // Empty container data gives the editor no DocumentId, so the payment it records is not
        // tied to a document.
        application.addContainerData(WindowType.PaymentEdit.value, EntityData())
        application.startActivity(WindowType.PaymentEdit)
        return true
    }

    companion object {
        /**
         * The item id that onOptionsItemSelected matches.
         */
        private const val MenuAdd = 201
    }
}
