package pl.zallatia.android.wapromobile.repository.location

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * The location tree (dbo_LocationTree, parent of each location); it has no entity of its own, so
 * find and modify return null. Paths are read through LocationRepository.
 */
class LocationTreeRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
