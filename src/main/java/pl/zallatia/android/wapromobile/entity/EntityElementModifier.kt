/*
 * Routes an element to the repository that RepositoryFactory picks for its entity, and returns
 * what that repository's modify gives back. When no repository is found or modify returns null,
 * the element passed in is returned, so the result is never null.
 */
package pl.zallatia.android.wapromobile.entity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Repository.IEntityRepository

import pl.zallatia.android.wapromobile.repository.RepositoryFactory

class EntityElementModifier {

    companion object {

        @JvmStatic
        fun modify(entityElement: EntityElement, entity: Entity): EntityElement {
            var result: EntityElement = entityElement
            var entityRepository: IEntityRepository<EntityElement>? = RepositoryFactory().getEntityRepository(entity);
            if (entityRepository != null) {
                var modifiedElement: EntityElement? = entityRepository.modify(entityElement)
                if (modifiedElement != null) {
                    result = modifiedElement;
                }
            }

            return result;
        }
    }
}
