/*
 * The visit is identified only by its route and customer ids. onCreate takes them from container
 * data, else from saved state or intent extras, and each action looks the RouteDetail up again by
 * that pair. load() rebuilds the card page; actions that leave the screen (edit, start) set
 * _isDataChanged so the next onResume reloads once, while End persists and redraws from the
 * updated object. The ids go into saved state under the same keys as the extras, so a recreated
 * card reads them the same way.
 */
package pl.zallatia.android.wapromobile.activity.route

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.CardPage
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.RouteKind
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * Card of one visit of the route (RouteId and CustomerId of the RouteDetail entity in the container
 * data, or the same intent extras of the reminder notification): customer, kind, status and the
 * visit's details; Edit opens the visit editor and the card shows the saved changes on return.
 * Start begins the visit and opens the customer card in visit mode, End finishes it, and the
 * reminder opens NotificationActivity for the visit.
 */
class RouteDetailCardActivity : BaseActivity() {
    /**
     * Null when no source gave a positive id.
     */
    private var _routeId: Int? = null
    private var _customerId: Int? = null
    private var _layout: LinearLayout? = null
    /**
     * Set when another screen may change the visit; onResume reloads the card once and clears it.
     */
    private var _isDataChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setWindowTitle(resources.getString(R.string.RDRouteDetailEditTitle))
        // Container data, when present, takes precedence over saved state and extras.
        val data = (application as WaproMobileApplication).getContainerData(WindowType.RouteDetailCard.value) as EntityData?
        try {
            if (data != null) {
                val entity = Entity(EntityType.RouteDetail.value)
                _routeId = data.getValue(entity, "RouteId") as Int?
                _customerId = data.getValue(entity, "CustomerId") as Int?
            } else {
                // Saved state wins over the extras, as after the activity is recreated.
                val state = savedInstanceState ?: intent.extras
                // Missing keys read as -1 and non-positive ids become null: a RouteId extra of 0
                // leaves _routeId null.
                _routeId = state?.getInt(KEY_ROUTE_ID, -1)?.takeIf { it > 0 }
                _customerId = state?.getInt(KEY_CUSTOMER_ID, -1)?.takeIf { it > 0 }
            }
        } catch (e: Exception) {
            // A failed read is reported, but the card is still built with whatever ids were set.
            ExceptionHandler.handleException(e)
        }
        _layout = CardPage.create(this, null, R.drawable.ico_kalendarz)
        load()
    }

    /** Shows the visit in hand, or the saved one when none is given. */
    private fun load(inHand: RouteDetail? = null) {
        // Nothing can be drawn before onCreate has built the card page.
        val layout = _layout ?: return
        try {
            // A visit passed in is shown as is; otherwise it is looked up, and an unknown visit
            // leaves the card unchanged.
            val routeDetail = inHand ?: RouteDetail.find(_routeId, _customerId) ?: return
            // The kind is looked up only when the visit has a kind id; otherwise the row gets
            // null.
            val kind = routeDetail.routeKindId?.let { RouteKind.find(it) }
            CardPage.setTitle(layout, routeDetail.customer?.name)
            CardPage.clear(layout)
            CardPage.addRow(layout, KindCaption, kind?.routeName)
            // A null status is looked up as 0.
            CardPage.addRow(layout, StatusCaption, RouteDetailStatus.getStatus(routeDetail.status ?: 0)?.description)
            val details = AttributeList(this, BinaryService.getInstance() as IBinaryService)
            details.showHeader(false)
            layout.addView(details)
            val data = EntityData()
            data.addEntityElement(Entity(EntityType.RouteDetail.value), routeDetail)
            // Details come from the DataRouteDetail repository, filled for this visit entity.
            details.fillList(RepositoryIdentity(RepositoryType.DataRouteDetail.value), 1, data, true)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onResume() {
        super.onResume()
        if (_isDataChanged) {
            // Cleared before load, so one return triggers one reload.
            _isDataChanged = false
            load()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (super.onPrepareOptionsMenu(menu)) {
            // All four items sit in group 1 in the order Edit, Start, End, Reminder, and are added
            // only when the base class enables the menu.
            menu.add(1, MenuEdit, 0, resources.getString(R.string.Edit)).icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)
            menu.add(1, MenuStart, 1, resources.getString(R.string.RDMenuStart)).icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_start_day, null)
            menu.add(1, MenuEnd, 2, resources.getString(R.string.zakoncz)).icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_end_day, null)
            menu.add(1, MenuReminder, 3, resources.getString(R.string.RDMenuReminder)).icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_clock, null)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MenuEdit -> edit()
            MenuStart -> startVisit()
            MenuEnd -> endVisit()
            MenuReminder -> setReminder()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun edit() {
        val data = EntityData()
        val entity = Entity(EntityType.RouteDetail.value)
        // Only the id pair is passed to the editor.
        data.setValue(entity, "RouteId", _routeId)
        data.setValue(entity, "CustomerId", _customerId)
        val application = application as WaproMobileApplication
        application.addContainerData(WindowType.RouteDetailEdit.value, data)
        application.startActivity(WindowType.RouteDetailEdit)
        // Set right after launching, so the card reloads when the user comes back.
        _isDataChanged = true
    }

    /** Begins the visit (status Commenced, begin time), saves it and opens its customer's card in visit mode. */
    private fun startVisit() {
        try {
            // Re-read from storage by the id pair; when no visit is found, nothing happens.
            val routeDetail = RouteDetail.find(_routeId, _customerId) ?: return
            routeDetail.start()
            // Persisted before the customer card opens, so the started state is already saved if
            // that launch fails.
            routeDetail.persist()
            val data = EntityData()
            val entity = Entity(EntityType.Customer.value)
            // A null customer id looks up customer 0.
            data.addEntityElement(entity, Customer.find(_customerId ?: 0))
            data.setValue(entity, "IsReview", true)
            data.setValue(entity, "Title", resources.getString(R.string.CustomerReviewTitle))
            data.setValue(entity, "StepsCount", 4)
            data.setValue(entity, "CurrentStepIndex", 3)
            data.setValue(entity, "IsVisit", true)
            // RouteId ties the customer card back to this route.
            data.setValue(entity, "RouteId", _routeId)
            val application = application as WaproMobileApplication
            application.addContainerData(WindowType.CustomerCard.value, data)
            application.startActivity(WindowType.CustomerCard)
            _isDataChanged = true
        } catch (e: LibraryException) {
            showMessageDialog(WaproDictionary.AttensionDialogTitle, e.message, null, WaproDictionary.BackButtonText, null)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /** Finishes the visit (its status by RouteDetail.finish, end time) and saves it. */
    private fun endVisit() {
        try {
            val routeDetail = RouteDetail.find(_routeId, _customerId) ?: return
            routeDetail.finish()
            routeDetail.persist()
            // Redraws from the updated object instead of reading it again.
            load(routeDetail)
        } catch (e: LibraryException) {
            showMessageDialog(WaproDictionary.AttensionDialogTitle, e.message, null, WaproDictionary.BackButtonText, null)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /** Opens the reminder screen, which reads the visit from its container data. */
    private fun setReminder() {
        try {
            val data = EntityData()
            // The visit is looked up again by the id pair and handed over in container data.
            data.addEntityElement(Entity(EntityType.RouteDetail.value), RouteDetail.find(_routeId, _customerId))
            val application = application as WaproMobileApplication
            application.addContainerData(WindowType.NotificationActivity.value, data)
            application.startActivity(WindowType.NotificationActivity)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only known ids are saved; onCreate reads them back under the keys used for the intent
        // extras.
        _routeId?.let { outState.putInt(KEY_ROUTE_ID, it) }
        _customerId?.let { outState.putInt(KEY_CUSTOMER_ID, it) }
    }

    companion object {
        private const val MenuEdit = 201
        private const val MenuStart = 202
        private const val MenuEnd = 203
        private const val MenuReminder = 204
        /**
         * The same names serve saved state and intent extras, so one read in onCreate covers both.
         */
        private const val KEY_ROUTE_ID = "RouteId"
        private const val KEY_CUSTOMER_ID = "CustomerId"
        private const val KindCaption = "Rodzaj"
        private const val StatusCaption = "Status"
    }
}
