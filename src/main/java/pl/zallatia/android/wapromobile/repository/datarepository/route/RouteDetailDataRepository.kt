/*
 * Turns the first RouteDetail in the request's entity data into a grouped attribute list, with one
 * label/value row per field that is present, all in a single detail group. Row labels and the
 * group caption come from Android string resources, and date fields are formatted with the "DT"
 * pattern. Contact rows carry a click action and a payload, so the list can show the contact, dial
 * a number or send an e-mail. The route kind decides whether phone rows or the e-mail row appear.
 * A missing RouteDetail throws, while an exception raised while building rows is logged and turns
 * into null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.route

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Common.ValueFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import android.content.res.Resources
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.control.AttributeListClickAction
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class RouteDetailDataRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {

    companion object {
        private const val ColumnHourPlanName: String = "Planowany początek"
        private const val ColumnHourBegName: String = "Początek"
        private const val ColumnHourEndName: String = "Koniec"
        private const val ColumnRemarksName: String = "Uwagi"
        private const val ColumnContactName: String = "Kontakt"
        private const val ColumnPhoneNoName: String = "Telefon"
        private const val ColumnCellPhoneNoName: String = "Tel. kom."
        private const val ColumnEmailName: String = "E-mail"
        private const val ColumnContactRemarks: String = "Uwagi do kontaktu"
        private const val _detailGroupId: Int = 1
    }

    /**
     * Read once at construction from the application singleton; every label, group caption and
     * error text below comes from it.
     */
    private val res: Resources

    init {
        setIdentity(repositoryIdentity)
        res = Application.getInstance().application.resources
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData? {
        return getData(clientInformation, entityData, dataSpecification, null, null);
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData? {
        // A null entityData or no matching element falls into the run block; a non-null element of
        // another type fails the cast with an exception instead.
        val routeDetail =
               entityData?.getFirstElement(Entity(EntityType.RouteDetail.value)) as RouteDetail?
                       ?: run {
                           // RDErr2 is only logged, and the thrown exception carries RDErr3 passed
                           // through the dictionary; this sits outside the try, so it reaches the
                           // caller rather than becoming a null result.
                           var msg = res.getString(R.string.RDErr2);
                           Logger.logMessage(Logger.LogType.Error, "RouteDetailDataRepository/getData $msg")
                           throw LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", res.getString(R.string.RDErr3), ContextType.Error))
                       }

        try {
            val dataTable = DataTable()
            dataTable.loadColumns(this.createColumns())

            // Each date row is added only when its value is set, and all rows share group id 1 and
            // the same caption, so they show as one group.
            if (routeDetail.hourPlan != null) {
                val value = ValueFormatter.formatDateValue(routeDetail.hourPlan, "DT")
                val name = res.getString(R.string.RDColumnHourPlanName)
                val groupName: String = res.getString(R.string.RD_detailGroupName)
                createRow(dataTable, name, value, _detailGroupId, groupName)
            }

            if (routeDetail.hourBeg != null) {
                val value = ValueFormatter.formatDateValue(routeDetail.hourBeg, "DT")
                val name = res.getString(R.string.RDColumnHourBegName)
                val groupName: String = res.getString(R.string.RD_detailGroupName)
                createRow(dataTable, name, value, _detailGroupId, groupName)
            }

            if (routeDetail.hourEnd != null) {
                val value = ValueFormatter.formatDateValue(routeDetail.hourEnd, "DT")
                val name = res.getString(R.string.RDColumnHourEndName)
                val groupName: String = res.getString(R.string.RD_detailGroupName)
                createRow(dataTable, name, value, _detailGroupId, groupName)
            }

            // An empty remark string is skipped as well as a null one.
            if (!routeDetail.remarks.isNullOrEmpty()) {
                val value = routeDetail.remarks
                val name = res.getString(R.string.RDColumnRemarksName)
                val groupName: String = res.getString(R.string.RD_detailGroupName)
                createRow(dataTable, name, value, _detailGroupId, groupName)
            }
            // All contact-related rows hang on contactId; when it is null, none of the contact,
            // phone, e-mail or contact-remark rows appear.
            if (routeDetail.contactId != null) {
                val contactName = routeDetail.getContactName(routeDetail.contactId)
                if (contactName != null)
                {
                    val name = res.getString(R.string.RDColumnContactName)
                    val groupName: String = res.getString(R.string.RD_detailGroupName)
                    // The payload joins customer and contact ids with a bar, e.g. customerId 12
                    // and contactId 5 give "12|5"; a null id prints as "null".
                    createRow(dataTable, name, contactName, _detailGroupId, groupName, 1278, AttributeListClickAction.ShowContact, "${routeDetail.customerId}|${routeDetail.contactId}")
                }
                val routeKind = routeDetail.routeKindId
                // A null route kind also takes this branch, so phone rows and the e-mail row below
                // never appear together.
                if (routeKind == null || routeKind != 3) {   // numery telefonów tylko dla tras innych niż rodzaj 3
                    val phoneNo = routeDetail.getPhoneNo(routeDetail.contactId)
                    if (!phoneNo.isNullOrEmpty()) {
                        val action = AttributeListClickAction.Call
                        val name = res.getString(R.string.RDColumnPhoneNoName)
                        val groupName: String = res.getString(R.string.RD_detailGroupName)
                        // The number serves both as the shown value and as the payload of the Call
                        // action.
                        createRow(dataTable, name, phoneNo, _detailGroupId, groupName, 300, action, phoneNo)
                    }
                    val cellPhoneNo = routeDetail.getCellPhoneNo(routeDetail.contactId)
                    if (!cellPhoneNo.isNullOrEmpty()) {
                        val action = AttributeListClickAction.Call
                        val name = res.getString(R.string.RDColumnCellPhoneNoName)
                        val groupName: String = res.getString(R.string.RD_detailGroupName)
                        createRow(dataTable, name, cellPhoneNo, _detailGroupId, groupName, 300, action, cellPhoneNo)
                    }
                }

                if (routeKind != null && routeKind == 3) {  // e-mail tylko dla tras rodzaju 3
                    val email = routeDetail.getEmail(routeDetail.contactId)
                    if (!email.isNullOrEmpty()) {
                        val action = AttributeListClickAction.SendEmail
                        val name = res.getString(R.string.RDColumnEmailName)
                        val groupName: String = res.getString(R.string.RD_detailGroupName)
                        createRow(dataTable, name, email, _detailGroupId, groupName, 301, action, email)
                    }
                }
                // Contact remarks are added for any route kind and reuse the name row's
                // ShowContact action and "customer|contact" payload, with -1 in place of a number.
                val contactRemarks = routeDetail.getContactRemarks(routeDetail.contactId)
                if (!contactRemarks.isNullOrEmpty()) {
                    val name = res.getString(R.string.RDColumnContactRemarks)
                    val groupName: String = res.getString(R.string.RD_detailGroupName)
                    createRow(dataTable, name, contactRemarks, _detailGroupId, groupName, -1, AttributeListClickAction.ShowContact, "${routeDetail.customerId}|${routeDetail.contactId}")
                }
            }

            val data = Data(dataTable)
            data.setSpecification(dataSpecification)
            return data
        } catch (e: Exception) {
            val message = res.getString(R.string.RDErr1) + e.message
            Logger.logMessage(Logger.LogType.Error, "RouteDetailDataRepository/getData $message")
        }
        return null
    }
}
