/*
 * Lists surveys in a sortable list view backed by the SurveyList repository and opens the one the
 * user taps in the survey screen. The app card id and source id come from container data for
 * WindowType.SurveyList, or else from the saved bundle. They are forwarded with the chosen survey
 * id in a new EntityData, which is registered under WindowType.Survey before that window starts.
 * Before anything opens, canDoSurvey makes sure a route exists for the application's current date,
 * creating and persisting one through RouteDetail when none is found. Opening a survey sets
 * _isDataChanged, so the next onResume refreshes and re-sorts the list.
 */
package pl.zallatia.android.wapromobile.activity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType

class SurveyListActivity : BaseListActivity() {

    companion object {
        /**
         * These key strings match the ones in SurveyActivity but are separate constants.
         */
        private const val KEY_APP_CARD_ID = "appCardId"
        private const val KEY_SOURCE_ID = "sourceId"
    }

    private var appCardId: Int? = null
    private var sourceId: Int? = null
    /**
     * This is kept after onCreate because reloadList refreshes from it, and while it is null,
     * reloadList does nothing.
     */
    private var entityData: EntityData? = null
    /**
     * Set after the survey window starts and cleared in onResume, so the list reloads once for
     * each survey opened.
     */
    protected var _isDataChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.TileSurveyDescription))

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        setContentView(inflater.inflate(R.layout.document_list, null))

        _listView = findViewById(R.id.documentListView)
        _listView?.setTitle(resources.getString(R.string.TileSurveyDescription))

        // createColumnsData must run before columnsData is read on the next line.
        val columnsDataFactory = ColumnsDataFactory().apply {
            createColumnsData(RepositoryType.SurveyList)
        }

        val columnsData = columnsDataFactory.columnsData

        val application = application as WaproMobileApplication
        entityData = application.getContainerData(WindowType.SurveyList.getValue()) as EntityData?

        _listView?.setOnItemClicked(_onItemClicked)

        // The initial load receives entityData as it is, which may be null.
        initializeList(RepositoryIdentity(RepositoryType.SurveyList.getValue()), 1, columnsData, entityData)

        // The first sort is by the Name column, ascending, and reloadList later re-applies the
        // list's current sort.
        sort("Name", SortDirection.Ascending)

        try {
            if (entityData != null) {
                val entity = Entity(EntityType.Survey.getValue())
                // The !! is needed because entityData is a mutable property, so Kotlin can't
                // smart-cast it after the null check.
                if (entityData!!.isEntityValueFromDataCollection("AppCardId", entity))
                    appCardId = entityData!!.getValue(entity, "AppCardId") as Int?
                if (entityData!!.isEntityValueFromDataCollection("SourceId", entity))
                    sourceId = entityData!!.getValue(entity, "SourceId") as Int?
            } else {
                savedInstanceState?.let { outState ->
                    appCardId = outState.getInt(KEY_APP_CARD_ID).takeIf { it != 0 }
                    sourceId = outState.getInt(KEY_SOURCE_ID).takeIf { it != 0 }
                }
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun showSurvey() {
        // Only the first selected item is used.
        val selectedItems = _listView?.selectedItems ?: emptyList()
        try {
            // canDoSurvey runs only when an item is selected, and when it returns false nothing
            // opens.
            if (selectedItems.isNotEmpty() && canDoSurvey()) {
                val surveyId = selectedItems[0].getValueAsInt("SurveyId")
                val application = application as WaproMobileApplication
                val entity = Entity(EntityType.Survey.getValue())
                // The data is registered under WindowType.Survey inside apply, before
                // startActivity, because SurveyActivity reads it in its onCreate. Null ids are
                // stored unchanged.
                val entityData = EntityData().apply {
                    setValue(entity, "SurveyId", surveyId)
                    setValue(entity, "AppCardId", appCardId)
                    setValue(entity, "SourceId", sourceId)
                    application.addContainerData(WindowType.Survey.getValue(), this)
                }
                application.startActivity(WindowType.Survey)
                // Set after launching, so returning to this screen reloads the list.
                _isDataChanged = true
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun canDoSurvey(): Boolean {
        val dateNow = Application.getInstance().application.currentDate
        var result = false
        try {
            // A route already found for today with NoContext is enough.
            result = Route.find(dateNow, RouteContext.NoContext) != null
            if (!result) {
                var route: Route? = null
                try {
                    // If creating the route fails, the error is reported and no survey opens.
                    route = createRoute(dateNow)
                } catch (e1: LibraryException) {
                    ExceptionHandler.handleException(e1)
                    return false
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                    return false
                }

                // result becomes true as soon as a route comes back. A failure in persist is only
                // reported, so the method still returns true.
                result = route != null
                if (result) {
                    try {
                        route!!.persist()
                    } catch (e1: LibraryException) {
                        ExceptionHandler.handleException(e1)
                    } catch (e2: Exception) {
                        ExceptionHandler.handleException(e2)
                    }
                }
            }
        } catch (e1: LibraryException) {
            ExceptionHandler.handleException(e1)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return result
    }

    /**
     * For a null date this returns null without a lookup. Otherwise it returns whatever
     * RouteDetail.findRoute gives for that date with the flag true.
     */
    private fun createRoute(date: Date?): Route? {
        var route: Route? = null
        if (date != null) {
            route = RouteDetail.findRoute(date, true)
        }
        return route
    }

    override fun onResume() {
        super.onResume()
        if (_isDataChanged) {
            // The flag is cleared before reloading, so a failing reload is reported once and not
            // retried on every resume.
            _isDataChanged = false
            try {
                reloadList()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Null ids are not written, and the restore in onCreate turns missing keys back into null.
        appCardId?.let {
            outState.putInt(KEY_APP_CARD_ID, it)
        }
        sourceId?.let {
            outState.putInt(KEY_SOURCE_ID, it)
        }
    }

    private fun reloadList() {
        // The list is refreshed first and then sorted again, so reloaded rows keep the current
        // order.
        entityData?.let {
            _listView?.refresh(it)
            _listView?.sort()
        }
    }

    /**
     * position is ignored, and showSurvey works from the list's current selection.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            showSurvey()
        }
    }
}
