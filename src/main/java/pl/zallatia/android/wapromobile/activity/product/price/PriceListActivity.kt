/*
 * Screen listing prices in one of two modes. The mode flag comes from a ChoosePriceMode value in
 * container data under the PriceList key. While the flag is set, a tap returns the selected row's
 * PriceIndex as the result, and the add menu is hidden. If Product context data is also present,
 * the list shows that product's card prices sorted by PriceName. Otherwise all prices are listed
 * by Name, a tap in normal mode opens the price card, and a price id returned by the edit screen
 * triggers a refresh and a scroll to that row.
 */
package pl.zallatia.android.wapromobile.activity.product.price

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow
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
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

class PriceListActivity : BaseListActivity() {
    companion object {
        private const val PriceListTitle = "Ceny"
        private const val MenuAddLabel = "Dodaj"
        private const val MenuAdd = 201
        private const val KEY_CHOOSE_PRICE_MODE = "choosePriceMode"
    }

    /**
     * Set from container data, or from saved state when no container data exists; it switches item
     * taps, the menu and the list source.
     */
    private var _choosePriceMode = false
    /**
     * Product context written by the chooser; it is not saved in the instance state, so after
     * recreation without container data it is null and the full list is shown even when the flag
     * was restored.
     */
    private var _contextData: EntityData? = null
    private val _onItemClicked: OnItemClicked = object : OnItemClicked {
        override fun itemClicked(index: Int) {
            if (_choosePriceMode) {
                // In choose mode the selected price index is returned to the caller
                val rows: List<DataRow> = _listView?.getSelectedItems() ?: listOf()
                // Only the first selected row counts; with no selection nothing happens and the
                // screen stays open.
                if (rows.size > 0) {
                    val categoryIndex = rows[0].getValueAsInt("PriceIndex")

                    val returnIntent = Intent()
                    returnIntent.putExtra("PriceIndex", categoryIndex!!)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            } else {
                showPriceCard()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setWindowTitle(PriceListTitle)
        setDisplayHomeAsUpEnabled(true)
        val inflater =
            this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.setContentView(inflater.inflate(R.layout.linear_layout, null))

        val listMainLayout = findViewById<LinearLayout>(R.id.listMainLayoutId)

        // The list is created before the mode is known; its data source is attached later by
        // initializeList.
        _listView = MultiRowList(
            this,
            BinaryService.getInstance(),
            ListType.Normal,
            false
        )

        val params: ViewGroup.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        if (_listView != null) {
            _listView!!.setLayoutParams(params)
        }

        listMainLayout.addView(_listView)

        if (_listView != null) {
            _listView!!.setTitle(PriceListTitle)
        }
        if (_listView != null) {
            _listView!!.setOnItemClicked(_onItemClicked)
        }

        try {
            val application = this.application as WaproMobileApplication?
            val data = application!!
                .getContainerData(WindowType.PriceList.value) as EntityData?
            if (data != null) {
                val entityWarehouse = Entity(
                    EntityType.ProductWarehouse.value
                )

                // True only when the value exists and is true; checking for null first keeps a
                // missing value from failing the Boolean cast.
                _choosePriceMode = (data.getValue(
                    entityWarehouse,
                    "ChoosePriceMode"
                ) != null) && (data.getValue(
                    entityWarehouse,
                    "ChoosePriceMode"
                ) as Boolean)

                // Read from the Product key that the chooser fills before starting this screen; it
                // may be null.
                val app = this.application as WaproMobileApplication?
                _contextData =
                    app!!.getContainerData(WindowType.Product.value) as EntityData?
            } else {
                // Only the flag is restored here; context data is not.
                if (savedInstanceState != null && savedInstanceState.containsKey(
                        KEY_CHOOSE_PRICE_MODE
                    )
                ) {
                    _choosePriceMode =
                        savedInstanceState.getBoolean(KEY_CHOOSE_PRICE_MODE)
                }
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            Logger.logMessage(Logger.LogType.Error, "PriceListActivity/onCreate... " + e.message)
            ExceptionHandler.handleException(e)
        }
        val columnsDataFactory = ColumnsDataFactory()
        // Both conditions are required; the flag without context data falls back to the full price
        // list with a null filter.
        if (_choosePriceMode && _contextData != null) {
            try {
                // createColumnsData fills columnsData, so it must run before the property is read.
                columnsDataFactory.createColumnsData(RepositoryType.DataProductCardPrice)
                val columnsData = columnsDataFactory.columnsData
                this.initializeList(
                    RepositoryIdentity(
                        RepositoryType.DataProductCardPrice.value
                    ), 1, columnsData,
                    _contextData
                )

                // Card-price rows use PriceName, while the full list below sorts by Name.
                this.sort("PriceName", SortDirection.Ascending)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        } else {
            columnsDataFactory.createColumnsData(RepositoryType.PriceList)
            val columnsData = columnsDataFactory.columnsData
            this.initializeList(
                RepositoryIdentity(
                    RepositoryType.PriceList.value
                ), 1, columnsData,
                null
            )
            this.sort("Name", SortDirection.Ascending)
        }
    }

    /**
     * Opens the card for the first selected row, looking up a null PriceId as 0. The price goes
     * under the PriceList container key, the same key the chooser writes its flag to.
     */
    private fun showPriceCard() {
        val rows: List<DataRow> = _listView?.getSelectedItems() ?: listOf()
        if (rows.size > 0) {
            val priceId = rows[0].getValueAsInt("PriceId")

            val price = Price.find(priceId ?: 0)

            val application = this.application as WaproMobileApplication?

            val data = EntityData()
            data.addEntityElement(
                Entity(EntityType.Price.value), price
            )

            application!!.addContainerData(WindowType.PriceList.value, data)

            application.startActivity(WindowType.PriceCardActivity)
        }
    }

    /**
     * The add item appears only outside choose mode and only when the base call succeeds; true is
     * returned either way, so the menu is still shown.
     */
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        if (result) {
            if (!_choosePriceMode) {
                menu.add(1, MenuAdd, 0, MenuAddLabel)
                    .setIcon(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ico_add_circle,
                            null
                        )
                    )
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return try {
            when (item.itemId) {
                MenuAdd -> {
                    addPosition()
                    true
                }
                else -> {
                    super.onOptionsItemSelected(item)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            // A failure while adding is handled and reported as not consumed.
            false
        }
    }

    /**
     * Request code 0 is not checked in onActivityResult, which reacts to any RESULT_OK.
     */
    private fun addPosition() {
        val application = this.application as WaproMobileApplication?
        application!!.startActivityForResult(
            this,
            WindowType.PriceEditActivity,
            0
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            KEY_CHOOSE_PRICE_MODE,
            _choosePriceMode
        )
    }

    public override fun onResume() {
        super.onResume()
        try {
            if (_choosePriceMode && _contextData != null) {
                // Each resume re-queries the data, filtered by the product context in choose mode
                // and with an empty EntityData otherwise.
                _listView?.refresh(_contextData!!)
            } else {
                _listView?.refresh(EntityData())
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            try {
                // Scroll to the price that was just added
                val priceId = data!!.getIntExtra("priceId", -1)
                // Only priceId 0 or greater proceeds; the edit screen sends 0 for a null id, so
                // this also refreshes for that case.
                if (priceId > -1) {
                    if (_choosePriceMode && _contextData != null) {
                        _listView?.refresh(_contextData!!)
                    } else {
                        _listView?.refresh(EntityData())
                    }
                    // The refresh must come first so the new row is in the data source being
                    // searched.
                    val itemId: Int = getAddedRowItemId(priceId)
                    if (itemId > -1) {
                        _listView?.scrollToItemId(itemId)
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    // Returns the list item id of the row with the given price id, or -1 if not found
    private fun getAddedRowItemId(categoryId: Int): Int {
        // The parameter holds a price id and is compared with each row's PriceId.
        val dataSource = if (_listView != null) _listView!!.getDataSource() else null
        val rows = if (dataSource != null) dataSource!!.getDataRowCollection() else null
        var result = -1
        if (rows != null) {
            val rows2 = rows.fullIterator()
            // The loop ends at the first match, once result rises above -1; rows with a null
            // PriceId never match.
            while (rows2.hasNext() && result <= -1) {
                val row = rows2.next()
                val priceId = row!!.getValueAsInt("PriceId")
                if (priceId != null && priceId == categoryId) {
                    result = row.getItemId()
                }
            }
        }
        return result
    }
}
