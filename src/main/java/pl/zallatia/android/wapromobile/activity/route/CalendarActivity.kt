/*
 * Shows a calendar of routes and turns its three user events into launches of other windows. The
 * data comes from a data source built on the route-list repository. Each launch follows the same
 * steps: it fills an EntityData for the RouteDetail entity, stores it in the application's
 * container under a window key, and then starts that window. The field _calendar is created in
 * onCreate, and every later method depends on it. On each resume the calendar reloads so that
 * changes made in the launched windows show up.
 */
package pl.zallatia.android.wapromobile.activity.route

import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent
import ZallaTia.Controls.Calendar.Views.CalendarView
import ZallaTia.DataSource.DataSource
import ZallaTia.DataSource.IDataSourceProvider

import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

class CalendarActivity : BaseActivity() {

    /**
     * Created in onCreate; the other methods dereference it with !!, so they rely on that creation
     * having succeeded.
     */
    private var _calendar: CalendarView? = null
    /**
     * Set to true whenever a card, edit or copy window is launched, and cleared again in onResume.
     */
    private var _isDataChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.Calendar))

        val layout = RelativeLayout(this)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setDisplayHomeAsUpEnabled(true)

        // Any failure while building the calendar goes to the exception handler. The layout is
        // still set as content below, so the window opens even if the calendar is missing.
        try {
            val application = Application.getInstance().application
            val currentDate = application.getCurrentDateTime(true)
            // The calendar starts at the current date and time reported by the application object.
            _calendar = CalendarView(this, BinaryService.getInstance() as IBinaryService?, currentDate, true)
            _calendar!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
            layout.addView(_calendar)

            _calendar!!.setIconAdd(ContextCompat.getDrawable(this, R.drawable.ico_add_circle))
            _calendar!!.setIconGoto(ContextCompat.getDrawable(this, R.drawable.ico_clock))
            _calendar!!.setIconSearch(ContextCompat.getDrawable(this, R.drawable.ico_search))
            _calendar!!.setIconCopyMove(ContextCompat.getDrawable(this, R.drawable.ico_copy_move))
            val repositoryIdentity = RepositoryIdentity(RepositoryType.DataCalendarRoutesList.value)
            val dataSource = DataSource(repositoryIdentity, 1, DataSourceProvider() as IDataSourceProvider)
            _calendar!!.setDataSource(dataSource)

            // Each listener only forwards to a private method, so the calendar control itself
            // never opens windows.
            _calendar!!.setOnSelectedEvent(object : OnSelectedEvent {
                override fun selectedEvent() {
                    showVisitCard()
                }
            })
            _calendar!!.setOnNewEvent(object : OnNewEvent {
                override fun createEvent() {
                    addRouteDetail()
                }
            })
            _calendar!!.setOnCopyMoveEvent(object : OnCopyMoveEvent {
                override fun copyMoveEvent() {
                    copyMoveRouteDetail()
                }
            })
            // Menu names and the first load run after all listeners are attached, so events from
            // the first display already reach them.
            initializeMenu()
            // The first load passes null; later reloads in onResume reuse the previous context
            // data instead.
            _calendar!!.refresh(null)
        } catch (e: Exception) {
            ZallaTia.Common.Exception.ExceptionHandler.handleException(e)
        }
        setContentView(layout)
    }

    private fun initializeMenu() {
        val menuItems = _calendar!!.menuItems
        // The entries at positions 0 and 3 are relabelled with the new-visit and copy strings.
        if (menuItems.size > 0) {
            menuItems[0].name = resources.getString(R.string.newVisit)
            menuItems[3].name = resources.getString(R.string.copy)
        }
    }

    private fun showVisitCard() {
        val selectedItems = _calendar!!.selectedItems
        // Nothing happens when no event is selected; when several are selected, only the first is
        // used.
        if (selectedItems.size > 0) {
            _isDataChanged = true
            val selectedItem = selectedItems[0]
            val id = selectedItem.getValueAsInt("Id")
            val customerId = selectedItem.getValueAsInt("CustomerId")

            val routeDetailData = EntityData()
            val routeDetail = Entity(EntityType.RouteDetail.value)
            // The event's Id is stored as RouteId, together with its CustomerId, for the card
            // window to read from the container.
            routeDetailData.setValue(routeDetail, "RouteId", id)
            routeDetailData.setValue(routeDetail, "CustomerId", customerId)

            val application: WaproMobileApplication = this.application as WaproMobileApplication
            application.addContainerData(WindowType.RouteDetailCard.value, routeDetailData)
            application.startActivity(WindowType.RouteDetailCard)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Pauses the calling thread for 100 ms before reloading; an interruption is only
            // printed and the reload still runs.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        _isDataChanged = false

        try {
            // Reloads with the calendar's previous context, so data changed in the launched window
            // is shown on return.
            _calendar!!.refreshWithOldContextData()
        } catch (e: Exception) {
            ZallaTia.Common.Exception.ExceptionHandler.handleException(e)
        }
    }

    private fun addRouteDetail() {
        val routeDetailData = EntityData()
        val routeDetail = Entity(EntityType.RouteDetail.value)
        // The new route detail starts on the date currently selected in the calendar.
        routeDetailData.setValue(routeDetail, "Date", _calendar!!.selectedDate)

        val application = getApplication() as WaproMobileApplication
        application.addContainerData(WindowType.RouteDetailEdit.value, routeDetailData as IComponentData)
        application.startActivity(WindowType.RouteDetailEdit)

        _isDataChanged = true
    }

    private fun copyMoveRouteDetail() {
        val routeDetailData = EntityData()
        val routeDetail = Entity(EntityType.RouteDetail.value)
        // The selected calendar date becomes the source date that the copy window prefills.
        routeDetailData.setValue(routeDetail, "Date", _calendar!!.selectedDate)

        // The copy/move window reads its data from the RouteDetailEdit container
        val application = getApplication() as WaproMobileApplication
        application.addContainerData(WindowType.RouteDetailEdit.value, routeDetailData as IComponentData)
        application.startActivity(WindowType.RouteDetailCopyMove)

        _isDataChanged = true
    }
}
