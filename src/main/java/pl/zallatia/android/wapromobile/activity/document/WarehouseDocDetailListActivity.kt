/*
 * Lists the detail rows of a warehouse document, with product, quantity, unit, net, gross and tax
 * code columns, and shows net and gross totals. onCreate defines the columns through the shared
 * columns creator and reads the list data stored in the application under the detail-list window
 * type. It then hides the new and server-delete menu items, binds the list and restores the
 * remembered sort. It also registers which choices and filters are remembered. summarize totals
 * the rows that pass the current filter; there is no card, and server deletion builds no query.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FieldType
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.ColumnAttributeType
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.repository.RepositoryType

class WarehouseDocDetailListActivity : BaseListDocumentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.WarehouseDocDetailListTitle))
        // _activityName also prefixes the preference keys for the remembered sort read below, so
        // changing it loses previously saved sort settings.
        _activityName = "WarehouseDocDetailListActivity"
        val _columns: ColumnsData
        // Any exception while building columns or binding the list goes to ExceptionHandler, and
        // the steps after the failing call are skipped.
        try {
            get_columnsCreator().addTextColumn(
                "ProductUniqueId",
                resources.getString(R.string.WDProductId),
                2,
                FieldType.Int,
                -2,
                "Number", 
                false, 
                true,
                null,
                null,
                0,
                false,
                true,
                null,
                ColumnType.Text
            )

            // Quantity, net and gross are numeric columns. Each gets two extra attributes after
            // creation, a horizontal gravity of "5" and a weight of "1.0", both stored as strings.
            val quantityAttributes = get_columnsCreator()
                .addTextColumn(
                    "Quantity",
                    resources.getString(R.string.WDQuantity),
                    2,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    8.0f,
                    1,
                    false,
                    false,
                    "N2"
            )
                .getColumnAttributes()
            quantityAttributes.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, "5"))
            quantityAttributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))

            get_columnsCreator()
                .addTextColumn(
                    "UnitName",
                    resources.getString(R.string.WDUnit),
                    2,
                    FieldType.String,
                    -2,
                    "Number",
                    false,
                    false,
                    null,
                    8.0f,
                    0,
                    false,
                    false,
                    null,
                    ColumnType.Text
            )

            // Net and gross use the "C" format, the same one summarize uses for its totals, while
            // quantity uses "N2".
            val netAttributes = get_columnsCreator()
                .addTextColumn(
                    "WorthNet",
                    resources.getString(R.string.TDNettoHeader),
                    2,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    8.0f,
                    1,
                    false,
                    false,
                    "C"
            )
                .getColumnAttributes()
            netAttributes.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, "5"))
            netAttributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))

            val grossAttributes = get_columnsCreator()
                .addTextColumn(
                    "WorthGross",
                    resources.getString(R.string.TDBruttoHeader),
                    3,
                    FieldType.Decimal,
                    -1,
                    "Number",
                    true,
                    false,
                    null,
                    8.0f,
                    1,
                    false,
                    false,
                    "C"
            )
                .getColumnAttributes()
            grossAttributes.add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, "5"))
            grossAttributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))

            get_columnsCreator()
                .addTextColumn(
                    "TaxCode",
                    resources.getString(R.string.WDTaxCode),
                    2,
                    FieldType.String,
                    -2,
                    "Number", 
                    false, 
                    true,
                    null,
                    null,
                    0,
                    false,
                    true,
                    null,
                    ColumnType.ChooseFromTheList
            )

            // All columns must be added before this snapshot is taken and passed to
            // initializeList.
            _columns = get_columnsCreator().columnsData

            // The nullable cast lets the list start with null data when nothing was stored under
            // this window type; a value of another type makes the cast throw.
            val containerData =
                (application as WaproMobileApplication).getContainerData(WindowType.WarehouseDocDetailList.value) as EntityData?

            setVisibleNewMenuItem(false)
            setVisibleDeleteDocServMenuItem(false)

            initializeList(
                RepositoryIdentity(RepositoryType.WarehouseDocDetailList.value),
                1,
                _columns,
                containerData
            )

            _listView?.setTitle(resources.getString(R.string.WarehouseDocDetailListTitle))

            val rememberChoices = ArrayList<String>()
            rememberChoices.add("Number")
            rememberChoices.add("IssueDate")
            rememberChoices.add("TaxCode")
            rememberChoices.add("ProductUniqueId")

            _listView?.setRememberChoicesOptions(_activityName, rememberChoices)
            // Keys are built by appending a suffix to the activity name, for example
            // "WarehouseDocDetailListActivitysortedDirection".
            val sortedByColumn = pManager.getString(_activityName + "sortedByColumn")
            val sortedDirection = pManager.getInt(_activityName + "sortedDirection")

            // A stored direction of -1 means no saved sort, so the list falls back to issue date,
            // newest first.
            if (sortedDirection != -1) {
                sort(
                    sortedByColumn,
                    SortDirection.getType(sortedDirection)
                )
            } else {
                sort("IssueDate", SortDirection.Descending)
            }

            val rememberFilter = ArrayList<String>()
            rememberFilter.add("IssueDate")
            rememberFilter.add("TaxCode")
            // Only IssueDate and TaxCode are remembered as filter choices; ProductUniqueId and
            // Number are remembered only among the list choices set above.
            _listView?.setRememberFilterChoicesOptions(_activityName, rememberFilter)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Adds WorthNet and WorthGross over the rows that pass the current filter, counting a null
     * value as 0. For example, rows with net values 10.0 and null give a net total of 10.0. The
     * method returns null when the list has no rows or both totals are exactly 0.
     */
    override fun summarize(): CharSequence? {
        var netto = 0.0
        var brutto = 0.0
        val rows =
            _listView?.dataSource?.items?.data?.rows
        if (rows != null) {
            for (r in rows.filteredIterator()) {
                netto += r.getValueAsDouble("WorthNet") ?: 0.0
                brutto += r.getValueAsDouble("WorthGross") ?: 0.0
            }
        }

        return if (netto != 0.0 || brutto != 0.0) {
            val ssb = SpannableStringBuilder()

            val title: SpannableString
            val szw: SpannableString

            title =
                SpannableString(resources.getString(R.string.WarehouseDocDetailListTitle))
            // The title is bold, and the two total lines appended after it are set to normal
            // style.
            title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0)
            ssb.append(title)

            // Produces two tab-indented lines, net then gross, each giving the label, the amount
            // formatted with "C" and the currency label.
            szw = SpannableString(
                String.format(
                    "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                    resources.getString(R.string.strNetto),
                    ValueFormatter.getStringValue(netto, "C"),
                    resources.getString(R.string.CurrencyLabel),
                    resources.getString(R.string.strBrutto),
                    ValueFormatter.getStringValue(brutto, "C"),
                    resources.getString(R.string.CurrencyLabel)
                )
            )
            szw.setSpan(StyleSpan(Typeface.NORMAL), 0, szw.length, 0)
            ssb.append(szw)

            ssb
        } else {
            null
        }
    }

    /**
     * Server deletion builds an empty query for this list; its menu item is also hidden in
     * onCreate.
     */
    override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String {
        return ""
    }

    override fun showCard() {
        //This activity is just a list, there is no card
    }
}
