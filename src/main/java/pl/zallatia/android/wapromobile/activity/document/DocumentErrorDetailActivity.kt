/*
 * Shows one document error's position name, name and description on a card page. The values come
 * from the container data filled by DocumentErrorListActivity from the selected row, or from saved
 * state after recreation. They are kept as strings, so the card never needs the error row again.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler

import android.os.Bundle

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.CardPage
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Card of one document error, given as the error row's values by the error list.
 */
class DocumentErrorDetailActivity : BaseActivity() {
    private var _positionName: String? = null
    private var _name: String? = null
    private var _description: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setWindowTitle(resources.getString(R.string.ColumnDocumentErrorName))
        // Container data is preferred; the bundle is used only when no data is stored for this
        // window.
        val data = (application as WaproMobileApplication).getContainerData(WindowType.DocumentErrorDetail.value) as EntityData?
        if (data != null) {
            try {
                val entity = Entity(EntityType.DocumentError.value)
                // Each value is turned into text; a missing value stays null.
                _positionName = data.getValue(entity, "PositionName")?.toString()
                _name = data.getValue(entity, "Name")?.toString()
                _description = data.getValue(entity, "Description")?.toString()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        } else if (savedInstanceState != null) {
            _positionName = savedInstanceState.getString(KEY_POSITION)
            _name = savedInstanceState.getString(KEY_NAME)
            _description = savedInstanceState.getString(KEY_DESCRIPTION)
        }
        // The position name serves as both the card's title and its first row.
        val layout = CardPage.create(this, _positionName, R.drawable.ico_error)
        CardPage.addRow(layout, resources.getString(R.string.ColumnDocumentErrorTitle), _positionName)
        CardPage.addRow(layout, resources.getString(R.string.ColumnDocumentErrorName), _name)
        CardPage.addRow(layout, resources.getString(R.string.ColumnDocumentErrorDescription), _description)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // All three values are saved, so a recreated card can be rebuilt without container data.
        outState.putString(KEY_POSITION, _positionName)
        outState.putString(KEY_NAME, _name)
        outState.putString(KEY_DESCRIPTION, _description)
    }

    companion object {
        private const val KEY_POSITION = "positionName"
        private const val KEY_NAME = "name"
        private const val KEY_DESCRIPTION = "description"
    }
}
