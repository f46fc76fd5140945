/*
 * Lists the products that ProductRepository returns for a source product id read from the
 * application's container data. In choose mode, tapping a row returns that product's id and the
 * source id as the activity result and closes the screen. onCreate reads the mode and id, builds
 * the hidden empty view, and starts loadData. The first background task fills productList, and the
 * second task passed to execute builds the adapter over it in initialize, so initialize reads what
 * the first task stored. createEmptyView must run before initialize, because showEmptyViewIfNoItem
 * updates that view.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.EmptyView

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TableLayout

import java.util.ArrayList
import java.util.concurrent.Executors

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.service.ProductService
import pl.zallatia.android.opt.presentation.adapter.ProductListAdapter
import pl.zallatia.android.opt.presentation.shared.CustomExecutorService
import pl.zallatia.android.opt.repository.ProductRepository
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * The superclass is the BaseActivity from the wapromobile package, not the one in this package.
 */
class AssignmentListActivity() : pl.zallatia.android.wapromobile.activity.BaseActivity() {
    /**
     * Stays false unless the container data holds a non-null ChooseAssignmentMode value.
     */
    private var chooseAssignmentMode: Boolean = false
    private var adapter: ProductListAdapter? = null
    private var productList: List<Product> = ArrayList<Product>()
    private var emptyView: EmptyView? = null
    /**
     * Stays null unless the container data supplies PrId; it is passed to the repository and
     * returned as SourceProductId.
     */
    private var sourcePrId: Int? = null
    private var listView: ListView? = null

    /**
     * Forwards only resume and pause to onResumeTasks and onPauseTasks; start and stop do nothing.
     */
    private val activityStateChanged: OnActivityStateChanged = object : OnActivityStateChanged {
        override fun onStart() {}

        override fun onResume() {
            onResumeTasks()
        }

        override fun onPause() {
            onPauseTasks()
        }

        override fun onStop() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setOnActivityStateChanged(activityStateChanged)
        setWindowTitle(getString(R.string.relatedPosTitle))
        setContentView(R.layout.assignment_list_opt)

        try {
            // If this block throws, for example because a value has an unexpected type and its
            // cast fails, the exception goes to ExceptionHandler and the fields keep their
            // defaults.
            val dataContainer: EntityData? =
                (this.application as WaproMobileApplication).getContainerData(WindowType.AssignmentList.value) as EntityData?
            if (dataContainer != null) {
                val assignmentMode: Entity = Entity(EntityType.ProductAssignment.value)
                chooseAssignmentMode =
                    if (dataContainer.getValue(assignmentMode, "ChooseAssignmentMode") != null) dataContainer.getValue(
                        assignmentMode, "ChooseAssignmentMode"
                    ) as Boolean else false

                if (dataContainer.isEntityValueFromDataCollection("PrId", assignmentMode)) {
                    sourcePrId = dataContainer.getValue(
                        assignmentMode, "PrId"
                    ) as Int
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        createEmptyView()
        setDisplayHomeAsUpEnabled(true)

        loadData()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.activity_assignment_list, menu)

        // In choose mode, seven menu items are hidden so the screen only offers picking a product.
        if (chooseAssignmentMode) {
            menu.findItem(R.id.menu_add).isVisible = false
            menu.findItem(R.id.menu_filter).isVisible = false
            menu.findItem(R.id.menu_sort).isVisible = false
            menu.findItem(R.id.menu_search).isVisible = false
            menu.findItem(R.id.menu_selection_mode_on).isVisible = false
            menu.findItem(R.id.menu_selection_mode_off).isVisible = false
            menu.findItem(R.id.menu_schedule_visits).isVisible = false
        }
        return true
    }

    private fun loadData() {
        // Does not load anything when isTaskCanDoWork() returns false.
        if (!isTaskCanDoWork()) {
            return
        }

        val executor: CustomExecutorService = CustomExecutorService(
            Executors.newSingleThreadExecutor(),
            this,
            resources.getString(R.string.loadProductList), 1, null
        )
        executor.execute(Runnable {
            // The true argument and sourcePrId go straight to the repository; the loaded list
            // replaces productList.
            val repository: ProductRepository = ProductRepository(this.sourcePrId, true)
            this.productList = repository.getData()
        }, Runnable {
            try {
                this.initialize()
            } catch (e: Exception) {
                // An exception from initialize is passed to the handler, and any exception thrown
                // by the handler itself is ignored.
                try {
                    ExceptionHandler.handleException(e)
                } catch (ex: Exception) {
                }
            }
        })
        executor.shutdown()
    }

    private fun createEmptyView() {
        // 15 is scaled by DisplayMeasure into a pixel length that pads the empty view above and
        // below.
        val emptyViewMargin: Int = DisplayMeasure.getInstance().scalePixelLength(15)
        this.emptyView =
            EmptyView(this )
        this.emptyView!!.setPadding(0, emptyViewMargin, 0, emptyViewMargin)
        if (this.emptyView != null) {
            // The empty view starts hidden; showEmptyViewIfNoItem shows it once the list is known
            // to be empty.
            this.emptyView!!.setVisibility(View.GONE)
        }

        // Weight 1 with MATCH_PARENT in both directions lets the empty view fill the space it is
        // given.
        addContentView(
            this.emptyView, TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT, 1f
            )
        )
    }

    private fun showEmptyViewIfNoItem() {
        // A missing adapter counts as zero items, so the empty view then shows.
        val i: Int = if (this.adapter != null) this.adapter!!.count else 0
        if (this.emptyView != null) {
            this.emptyView!!
                .setVisibility(if (i != 0) View.GONE else View.VISIBLE)
        }
    }

    @Throws(LibraryException::class, Exception::class)
    protected fun initialize() {
        // Every later use of the list view is guarded, so a layout without listViewAssignments
        // still gets an adapter and a count.
        listView = findViewById(R.id.listViewAssignments) as ListView?
        if (listView != null) {
            listView!!.setClickable(true)
        }

        if (listView != null) {
            // Right padding equal to IndexPanel.IndexPanelWidth keeps the rows from running into
            // that width.
            listView!!.setPadding(
                0, 0, IndexPanel.IndexPanelWidth, 0
            )
        }
        // The adapter wraps the list as it is when initialize runs; a later load must create a new
        // adapter to show new data.
        adapter = ProductListAdapter(
            this,
            productList,
            ProductService()
        )
        if (listView != null) {
            listView!!.setAdapter(adapter as ListAdapter?)
        }
        if (listView != null) {
            listView!!.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                try {
                    // Outside choose mode, clicks do nothing. If the adapter is null, the cast to
                    // Product throws, and the exception goes to ExceptionHandler.
                    if (chooseAssignmentMode) {
                        val product: Product =
                            (if (adapter != null) adapter!!.getItem(position) else null) as Product
                        val resultIntent: Intent = Intent()
                        // The caller receives the tapped product's productIdKt and the source id,
                        // which can be null.
                        resultIntent.putExtra("SelectedProductId", product.productIdKt)
                        resultIntent.putExtra("SourceProductId", sourcePrId)
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            })
        }

        showEmptyViewIfNoItem()
        setItemsCountText()
    }

    protected fun setItemsCountText() {
        // The subtitle shows the item count, which is 0 before an adapter exists.
        setSubtitle(((if (adapter != null) adapter!!.count else 0).toString() + ""))
    }
}
