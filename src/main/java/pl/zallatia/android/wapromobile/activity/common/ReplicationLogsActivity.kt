/*
 * Shows the replication history as a sortable four-column table: onCreate loads every SyncInfo
 * from SynchInfoRepository, sets column weights and hands the rows to ReplicationLogsTableAdapter.
 * If loading throws, the error is only printed and the table starts empty. On API 35 and later the
 * window draws edge-to-edge, and the table is padded by the system bar insets.
 */
package pl.zallatia.android.wapromobile.activity.common

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import de.codecrafters.tableview.SortableTableView
import de.codecrafters.tableview.model.TableColumnWeightModel
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter

import pl.zallatia.android.opt.domain.model.SyncInfo
import pl.zallatia.android.opt.presentation.adapter.ReplicationLogsTableAdapter
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository

class ReplicationLogsActivity : AppCompatActivity() {
    private lateinit var mSynchInfoRepository: SynchInfoRepository
    private lateinit var mTableView: SortableTableView<SyncInfo>
    private lateinit var mTableAdapter: ReplicationLogsTableAdapter

    companion object{
        @JvmField
        val TABLE_HEADERS = arrayOf("Status", "Data", "Upload [B]", "Download [B]")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replication_logs)
        setupActionBar()


        // Starts as an empty list, so the adapter still gets a list when the repository call
        // throws.
        var uploadDownloadInfoList: List<SyncInfo?>? = ArrayList<SyncInfo?>()

        try{
            mSynchInfoRepository = SynchInfoRepository(null)
            uploadDownloadInfoList = mSynchInfoRepository.allReplicationInfo
        }
        catch(ex: Exception){
            ex.printStackTrace()
        }

        mTableView = findViewById(R.id.table_view)
        // The weights 2:5:4:4 add up to 15, so Status gets 2/15 of the width, Data a third and
        // each byte column 4/15.
        val columnModel = TableColumnWeightModel(TABLE_HEADERS.size)
        columnModel.setColumnWeight(0, 2)
        columnModel.setColumnWeight(1, 5)
        columnModel.setColumnWeight(2, 4)
        columnModel.setColumnWeight(3, 4)
        mTableView.columnModel = columnModel
        val simpleTableHeaderAdapter = SimpleTableHeaderAdapter(this, *TABLE_HEADERS)
        simpleTableHeaderAdapter.setTextColor(Color.WHITE)
        simpleTableHeaderAdapter.setTextSize(14)
        mTableView.headerAdapter = simpleTableHeaderAdapter
        mTableAdapter = ReplicationLogsTableAdapter(this, uploadDownloadInfoList as List<SyncInfo>)
        mTableView.dataAdapter = mTableAdapter

        and16Interface(mTableView)
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setTitle(R.string.logi_replikacji)
    }

    /**
     * The home arrow only finishes this activity; any other item goes to the base class.
     */
    override fun onOptionsItemSelected(item:MenuItem) : Boolean{
        return when (item.itemId){
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called with the table itself, so root and v are the same view. The first setPadding sets top
     * and bottom from the bar insets, and the second keeps that top and sets left and right, so
     * all four sides get bar padding. CONSUMED stops the insets at this view.
     */
    private fun and16Interface(root: View) {
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets()
                root.setPadding(root.paddingLeft, barInsets.top, root.paddingRight, barInsets.bottom)
                v.setPadding(barInsets.left, v.paddingTop, barInsets.right, v.paddingBottom)
                WindowInsetsCompat.CONSUMED
            }
        }
    }
}
