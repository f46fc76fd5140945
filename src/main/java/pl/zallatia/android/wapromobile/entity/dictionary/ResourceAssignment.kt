package pl.zallatia.android.wapromobile.entity.dictionary

import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ResourceAssignmentRepository

/**
 * Rights of the user to resources (warehouses, tills...) assigned to application cards.
 */
object ResourceAssignment {
    @JvmStatic
    fun IsReadOnly(appCardId: AppCardIdentifier, sourceId: Int): Boolean =
        ResourceAssignmentRepository(null).IsReadOnly(appCardId, sourceId)
}
