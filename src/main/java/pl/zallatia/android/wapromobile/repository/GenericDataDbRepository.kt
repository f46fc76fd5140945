/*
 * A data repository that can be opened over any repository identity; it answers every getData call
 * through CommonDbRepository under its own identity.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.IData
import ZallaTia.Repository.DbDataRepository

open class GenericDataDbRepository : DbDataRepository {

    /**
     * Leaves identity unset; it should be set before getData runs, because it is passed straight
     * to the query builder.
     */
    constructor() : super()

    /**
     * Stores the given identity, which every query from this repository then uses; null is
     * accepted here.
     */
    constructor(identity: RepositoryIdentity?) : super() {
        this.identity = identity
    }

    /**
     * Without sort or filter, both managers are passed on as null.
     */
    override fun getData(
        clientRequestInfo: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {
        return getData(clientRequestInfo, entityData, dataSpecification, null, null)
    }

    override fun getData(
        clientRequestInfo: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification,
        sortManager: SortManager?,
        filterManager: FilterManager?
    ): IData {
        // All real work, from building the query to running it and wrapping the result, happens in
        // CommonDbRepository.
        return CommonDbRepository.getData(
            identity,
            clientRequestInfo,
            entityData,
            dataSpecification,
            sortManager,
            filterManager
        )
    }
}
