/*
 * Serves as a base for list repositories whose rows feed the AttributeList control. createColumns
 * defines an eight-column layout, and createRow appends one row in that same column order,
 * choosing the text color from the click action. The getData overrides return null here, so
 * subclasses supply the data and may redefine the columns.
 */
package pl.zallatia.android.wapromobile.repository.datarepository

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.SortManager
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import ZallaTia.Repository.DbDataRepository
import pl.zallatia.android.wapromobile.control.AttributeListClickAction

/**
 *	Base list repository - base class to use when you want to create list using
 *	AttributeList component.
 */
open class BaseListDbDataRepository : DbDataRepository() {

    /**
     * createRow writes its values in the order of these columns, so both must change together.
     */
    protected open fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()

        columns.add(DataColumn("Name"))
        columns.add(DataColumn("Value"))
        columns.add(DataColumn("GroupId"))
        columns.add(DataColumn("GroupName"))
        columns.add(DataColumn("ImageId"))
        columns.add(DataColumn("ActionType"))
        columns.add(DataColumn("ActionValue"))
        columns.add(DataColumn("TextColor"))

        return columns

    }

    protected fun createRow(dataTable: DataTable, columnIdentity: String, value: Any?, groupId: Int, groupDescription: String) {
        // Gives a plain row with no image, no click action, an empty action value and black text.
        createRow(dataTable, columnIdentity, value, groupId, groupDescription, -1, AttributeListClickAction.NoAction, "")
    }

    protected fun createRow(dataTable: DataTable, name: String, value: Any?, groupId: Int, groupName: String, imageId: Int, actionType: AttributeListClickAction, actionValue: String?) {
        // links are blue (0xFF0000FF), other rows black (0xFF000000)
        val textColor =
                if (actionType == AttributeListClickAction.ShowUrl || actionType == AttributeListClickAction.ShowUrlWithoutCheck)
                    -16776961
                else
                    -16777216

        val values = ArrayList<Any?>()
        values.add(name)
        values.add(value)
        values.add(groupId)
        values.add(groupName)
        // A negative imageId means no image and is stored as null.
        values.add(if (imageId >= 0) Integer.valueOf(imageId) else null)
        // The action is stored as its value, not as the enum constant itself.
        values.add(actionType.value)
        values.add(actionValue)
        values.add(textColor)

        dataTable.loadDataRow(values.toTypedArray())
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData? {
        return null
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData? {
        return null
    }
}
