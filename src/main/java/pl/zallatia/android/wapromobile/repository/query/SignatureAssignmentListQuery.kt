/*
 * Builds the query listing the signature assignments available for a document, combining
 * customers, customer contacts and signature users into one result with a shared column set. The
 * constructor sets the SQL template and then binds six integer parameters. createParameterList
 * takes each value from the given EntityData under the SignatureAssignment entity, or leaves it
 * null when entityData does not hold it. Every branch filters by @DocumentTypeId and requires a
 * matching active dbo_Signature row for @PartyRoleId, and rows are ordered by entity type name,
 * then IsDefault descending.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.entity.EntityType

class SignatureAssignmentListQuery(entityData: EntityData?) : DbExecuteSingleQuery()
{
    /**
     * Must stay declared above the init block, because initializers run in order and prepareQuery
     * would otherwise read null.
     */
    private val _entityData: EntityData? = entityData

    init
    {
        prepareQuery()
    }

    private fun prepareQuery()
    {
        // Four UNION branches, one per join. SignatureEntityTypeId 1 rows join dbo_Customer for
        // @CustomerId, and 5 rows join that customer's contacts and honor @ContactIsVisible. Two
        // branches for 14 join dbo_SignatureUser and exclude each other through @UserIsVisible.
        // With 1, they list assignments whose IsVisible is 1, and with 0, they list only @UserId's
        // assignment. Missing columns are filled with NULL so the branches line up, and UNION
        // drops duplicate rows.
        val query = "select sa.SignatureAssignmentId as SignatureAssignmentId" +
                ", c.Name as Name" +
                ", 'Kontrahent' as EntityTypeName" +
                ", NULL AS Position" +
                ", NULL AS Remarks" +
                ", NULL as IsDefault" +
                " from dbo_SignatureAssignment sa join dbo_Customer c on c.CustomerId = sa.SignatureEntityElementId and sa.SignatureEntityTypeId = 1 where" +
                " sa.DocumentTypeId = @DocumentTypeId and c.CustomerId = @CustomerId" +
                " and (1, @DocumentTypeId, @PartyRoleId, 1) in" +
                " (select s.EntityTypeId, s.DocumentTypeId, s.PartyRoleId, s.IsActive from dbo_Signature s)" +

                " UNION" +
                " select sa.SignatureAssignmentId as SignatureAssignmentId" +
                ", cc.FirstName || ' ' || cc.LastName as Name" +
                ", 'Osoba kontaktowa' AS EntityTypeName" +
                ", cc.Position as Position" +
                ", cc.Remarks as Remarks" +
                ", CASE cc.IsDefault WHEN 0 THEN NULL WHEN 1 THEN 'Domyślny' END as IsDefault" +
                " from dbo_SignatureAssignment sa join dbo_CustomerContact cc on cc.ContactId = sa.SignatureEntityElementId and sa.SignatureEntityTypeId = 5 and cc.CustomerId = @CustomerId where" +
                " sa.IsVisible = @ContactIsVisible and sa.DocumentTypeId = @DocumentTypeId" +
                " and (5, @DocumentTypeId, @PartyRoleId, 1) in" +
                " (select s2.EntityTypeId, s2.DocumentTypeId, s2.PartyRoleId, s2.IsActive from dbo_Signature s2)" +

                " UNION" +
                " select sa.SignatureAssignmentId as SignatureAssignmentId" +
                ", u.Name as Name" +
                ", 'Pracownik' as EntityTypeName" +
                ", NULL as Position" +
                ", NULL as Remarks" +
                ", NULL as IsDefault" +
                " from dbo_SignatureAssignment sa join dbo_SignatureUser u on u.UserId = sa.SignatureEntityElementId and sa.SignatureEntityTypeId = 14 where" +
                " sa.IsVisible = @UserIsVisible and sa.DocumentTypeId = @DocumentTypeId" +
                " and (sa.SignatureId, 14, @DocumentTypeId, @PartyRoleId, 1) in" +
                " (select s3.SignatureId, s3.EntityTypeId, s3.DocumentTypeId, s3.PartyRoleId, s3.IsActive from dbo_Signature s3) and @UserIsVisible = 1" +

                " UNION" +
                " select sa.SignatureAssignmentId as SignatureAssignmentId" +
                ", u.Name as Name" +
                ", 'Pracownik' as EntityTypeName" +
                ", NULL as Position" +
                ", NULL as Remarks" +
                ", NULL as IsDefault" +
                " from dbo_SignatureAssignment sa join dbo_SignatureUser u on u.UserId = sa.SignatureEntityElementId and sa.SignatureEntityElementId = @UserId and sa.SignatureEntityTypeId = 14 where" +
                " sa.IsVisible = @UserIsVisible and sa.DocumentTypeId = @DocumentTypeId" +
                " and (sa.SignatureId, 14, @DocumentTypeId, @PartyRoleId, 1) in" +
                " (select s4.SignatureId, s4.EntityTypeId, s4.DocumentTypeId, s4.PartyRoleId, s4.IsActive from dbo_Signature s4) and @UserIsVisible = 0" +

                " order by EntityTypeName, IsDefault desc"

        setQueryTemplate(query)

        // A failure while building parameters is printed and not rethrown. The constructor still
        // returns with the template set, but without the bound parameters.
        try
        {
            val queryParameters = ArrayList<QueryParameter>()
            // All six start with a null value and Integer type. The name without the @ prefix is
            // the key searched in entityData.
            queryParameters.add(QueryParameter("DocumentTypeId", null, DbType.Integer))
            queryParameters.add(QueryParameter("CustomerId", null, DbType.Integer))
            queryParameters.add(QueryParameter("UserId", null, DbType.Integer))
            queryParameters.add(QueryParameter("ContactIsVisible", null, DbType.Integer))
            queryParameters.add(QueryParameter("UserIsVisible", null, DbType.Integer))
            queryParameters.add(QueryParameter("PartyRoleId", null, DbType.Integer))

            addParameterListWithValue(createParameterList(queryParameters, _entityData))

        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
        }
    }

    companion object
    {
        // Returns one parameter per entry in input order, named with an @ prefix to match the
        // template, so CustomerId becomes @CustomerId. A value is taken from entityData only when
        // entityData reports holding that name for the SignatureAssignment entity. Otherwise the
        // entry's own value is kept, which here is null.
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(parameters: List<QueryParameter>, entityData: EntityData?): List<DbParameterSingleValue>
        {
            val parameterList = ArrayList<DbParameterSingleValue>()

            val entity = Entity(EntityType.SignatureAssignment.value)

            val parameterIterator = parameters.iterator()

            while (parameterIterator.hasNext())
            {
                val queryParameter = parameterIterator.next()
                val name = queryParameter.name
                var value = queryParameter.value

                // A null entityData skips the lookup, leaving every value as given.
                if (entityData != null && entityData.isEntityValueFromDataCollection(name, entity))
                {
                    value = entityData.getValue(entity, name)
                }

                val parameter = DbParameterSingleValue("@$name", queryParameter.type, value)
                parameterList.add(parameter)
            }

            return parameterList
        }
    }
}
