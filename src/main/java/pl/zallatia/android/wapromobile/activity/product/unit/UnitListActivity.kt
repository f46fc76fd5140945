/*
 * Shows the storage units as a list sorted by name. Tapping a row opens that unit's card, and the
 * options menu starts the unit editor. onCreate places the list in the inflated layout, binds it
 * to the unit repository and its column set, then sorts it. onResume reloads the rows each time
 * the screen comes back. To open a card, the unit is stored in the application's container data
 * under the card window's name, and then that window is started. When the editor returns OK with a
 * unitId, the list scrolls to the row with that id.
 */
package pl.zallatia.android.wapromobile.activity.product.unit

import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow
import ZallaTia.Data.DataRowCollection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

class UnitListActivity : BaseListActivity() {

    companion object {
        private const val MenuAdd = 201
        private const val MenuAddLabel = "Dodaj"

        private const val UnitListTitle: String = "Jednostki magazynowania"


    }

    /**
     * The tapped position is ignored; showUnitCard reads the list's current selection instead.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            showUnitCard()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(UnitListTitle)
        val inflater =
                getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
        val content = inflater.inflate(R.layout.linear_layout, null)
        setContentView(content)

        val listMainLayout = findViewById(R.id.listMainLayoutId) as LinearLayout

        // _listView is not declared here, so it comes from BaseListActivity, which also uses it in
        // initializeList and sort.
        _listView = MultiRowList(
                this,
                BinaryService.getInstance() as IBinaryService,
                ListType.Normal,
                false
        )

        val llp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        _listView?.layoutParams = llp
        listMainLayout.addView(_listView)

        _listView?.setTitle(UnitListTitle)
        val columnsDataFactory = ColumnsDataFactory()
        // columnsData is only filled by createColumnsData, so this call must run before the
        // property is read.
        columnsDataFactory.createColumnsData(RepositoryType.UnitList)

        val columnsData = columnsDataFactory.columnsData

        _listView?.setOnItemClicked(_onItemClicked)

        initializeList(
                RepositoryIdentity(RepositoryType.UnitList.value),
                1,
                columnsData, null
        )

        // Sorts on the "Name" column, which must be among the unit list's columns, after
        // initializeList has bound the data.
        sort("Name", SortDirection.Ascending)
    }

    private fun showUnitCard() {
        val unitCardActivityName = WindowType.UnitCardActivity
        // With no selection, or no list yet, rows is empty and the method does nothing.
        var rows: List<DataRow> = _listView?.selectedItems?: emptyList()
        if (rows.isNotEmpty()) {
            val row = rows[0]
            val UnitId = row.getValueAsInt("UnitId")
            // A row without a UnitId value falls back to looking up id 0.
            var unit = Unit.find(UnitId ?: 0)

            val application = application as WaproMobileApplication

            val containerData = EntityData()
            // The unit goes into the container under the card window's name before that window
            // starts, so it is stored by the time the card opens.
            containerData.addEntityElement(Entity(EntityType.Unit.value), unit)
            application
                    .addContainerData(
                            unitCardActivityName.value,
                            containerData as IComponentData
                    )

            application.startActivity(unitCardActivityName)
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (super.onPrepareOptionsMenu(menu)) {
            // The Add item is added only when the base class accepts the menu, but true is
            // returned either way, so the menu is still shown.
            menu.add(Menu.FIRST, MenuAdd, Menu.NONE, MenuAddLabel)
                    .setIcon(
                            ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.ico_add_circle,
                                    null
                            )
                    )
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // Any exception thrown while handling an item goes to the exception handler, and false
            // is returned.
            if (item.itemId == MenuAdd) {
                addPosition()
                return true
            }
            return super.onOptionsItemSelected(item)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return false
        }
    }

    private fun addPosition() {
        // Request code 0 starts the editor, whose result comes back through onActivityResult.
        val activity = WindowType.UnitEditActivity

        (application as WaproMobileApplication).startActivityForResult(this, activity, 0)
    }

    override fun onResume() {
        super.onResume()

        try {
            // The list reloads every time the activity resumes. A failed reload goes to the
            // exception handler, and the old rows stay.
            _listView?.refresh(EntityData())

        }
        catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored. With RESULT_OK, a null Intent makes data!!
        // throw, and the catch below handles that.
        if (resultCode == Activity.RESULT_OK) {
            try {
                val unitId = data!!.getIntExtra("unitId", -1)

                // -1 is the default for a missing "unitId" extra, so nothing is scrolled in that
                // case.
                if (unitId > -1) {
                    val itemId = getAddedRowItemId(unitId)
                    if (itemId > -1)
                        _listView?.scrollToItemId(itemId)

                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

        }
    }

    /**
     * Searches every row of the data source for a "UnitId" equal to the argument and returns that
     * row's itemId, or -1 when there is no match or no data. For example, rows with UnitId 3 and 7
     * and an argument of 7 return the second row's itemId.
     */
    private fun getAddedRowItemId(categoryId: Int): Int {
        val rows: DataRowCollection? = _listView?.dataSource?.dataRowCollection
        var itemId = -1
        if (rows != null) {
            val rowsIt = rows.fullIterator()
            // The check on itemId stops the walk at the first matching row.
            while (rowsIt.hasNext() && itemId <= -1) {
                val dr = rowsIt.next()
                val rowCategoryId = dr.getValueAsInt("UnitId")
                if (rowCategoryId != null && rowCategoryId == categoryId) {
                    itemId = dr.itemId
                }
            }
        }
        return itemId
    }

}
