/*
 * Reads document numbering definitions from dbo_DocNumerationDef for one document category, type
 * and resource. Both public queries run the same parameterised SELECT through a connector obtained
 * once at construction and map each row with createEntity. They walk rows from the most specific
 * definition to the fallback rows whose type or resource is 0. IsNumberEditable settles on the
 * first row with a non-zero numeration mode, while getNumerationDef merges period, template and
 * resource dependency into a NumerationDef. Lookup by identity and modification always return
 * null.
 */
package pl.zallatia.android.wapromobile.repository.docNumerationDef

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.docNumerationDef.DocNumerationDef
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumeration.NumPeriod
import pl.zallatia.android.wapromobile.repository.docNumeration.ResourceDependency

class DocNumerationDefRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    private var connector: IDbConnector
    companion object{
        /**
         * Rows with DocumentType or ResourceId 0 act as wildcards, and for positive ids the
         * descending order puts exact matches before them, so the first row read is the most
         * specific, e.g. type 5 with resource 3 sorts (5,3), (5,0), (0,3), (0,0).
         */
        private const val SelectQuery: String= "SELECT DocumentCategory, DocumentType,ResourceId,  Periodicity, ResourceDependency, NumerationMode, NumberTemplate FROM dbo_DocNumerationDef" +
                " WHERE DocumentCategory=@DocumentCategory AND (DocumentType=@DocumentType OR DocumentType=0)" +
                " AND (ResourceId=@ResourceId OR ResourceId=0) ORDER BY DocumentType DESC, ResourceId DESC"
    }
    init {
        // The connector belongs to the database named in Configuration and is reused by every
        // query of this instance.
        connector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        // not supported here !!
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        // not supported here !!
        return null
    }

    /**
     * Columns are looked up by name, so they must match the names in SelectQuery but not their
     * order.
     */
    private fun createEntity(reader: IDataReader): DocNumerationDef {
        return DocNumerationDef(
                reader.getInt32(reader.getOrdinal("DocumentCategory")),
                reader.getInt32(reader.getOrdinal("DocumentType")),
                reader.getInt32(reader.getOrdinal("ResourceId")),
                reader.getInt32(reader.getOrdinal("Periodicity")),
                reader.getInt32(reader.getOrdinal("ResourceDependency")),
                reader.getInt32(reader.getOrdinal("NumerationMode")),
                reader.getString(reader.getOrdinal("NumberTemplate")))
    }


    //Check if numer of document is editable
    fun IsNumberEditable(aDocCategory: DocumentCategory, aType: Int, aResourceId: Int): Boolean {
        var result: Boolean = false
        var defs: DocNumerationDef
        // With resource 0 the number is never editable and the database is not queried.
        if (aResourceId == 0) return false
        val parameters = ArrayList<DbParameterSingleValue>()
        parameters.apply {
            add(createParameter("@DocumentCategory", DbType.Integer, aDocCategory.value))
            add(createParameter("@DocumentType", DbType.Integer, aType))
            add(createParameter("@ResourceId", DbType.Integer, aResourceId))
        }
        val query = DbExecuteSingleQuery()
        query.apply {
            queryTemplate = SelectQuery
            addParameterListWithValue(parameters)
        }
        val reader = connector.executeReader(query)
        while (reader.read()) {
            defs = createEntity(reader)
            // The first row with a non-zero mode decides, and only mode 2 makes the number
            // editable; if every row has mode 0 or no row exists, the result stays false.
            when {
                defs.numerationMode != 0 -> {
                    result = defs.numerationMode == 2
                    break
                }
            }
        }
        reader.close()
        return result
    }

    // read definitions of document numeration
    fun getNumerationDef(aDocCategory: DocumentCategory, aType: Int, aResourceId: Int?): NumerationDef {
        val result = NumerationDef()
        var setTemplateAndPeriod: Boolean = true     // template and period are taken from the first (most specific) definition only
        val parameters = ArrayList<DbParameterSingleValue>()
        parameters.apply {
            add(createParameter("@DocumentCategory", DbType.Integer, aDocCategory.value))
            add(createParameter("@DocumentType", DbType.Integer, aType))
            // A null resource becomes 0, so only rows with ResourceId 0 can match.
            add(createParameter("@ResourceId", DbType.Integer, aResourceId ?: 0))
        }
        val query = DbExecuteSingleQuery()
        query.apply {
            queryTemplate = SelectQuery
            addParameterListWithValue(parameters)
        }
        val reader = connector.executeReader(query)
        // With no matching rows, all three fields of the result stay null.
        while (reader.read()) {
            val defs = createEntity(reader)
            if (setTemplateAndPeriod) {
                // A null periodicity is read as 0, that is Continuous.
                result.period = NumPeriod.getType(defs.periodicity ?: 0)
                result.templateMask = defs.numberTemplate
                setTemplateAndPeriod = false
            }
            // Each row overwrites dependency until one gives Dependent or Independent; if every
            // row is default, the last row's DependencyDefault remains.
            result.dependency = ResourceDependency.getType(defs.resourceDependency ?: 0)
            if (result.dependency != ResourceDependency.DependencyDefault)  //dependency from resource is primary condition
                break
        }
        reader.close()
        return result
    }
}
