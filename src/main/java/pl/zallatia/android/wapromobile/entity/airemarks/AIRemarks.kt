package pl.zallatia.android.wapromobile.entity.airemarks

import ZallaTia.Common.Entity.Entity
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Remarks of a document as written and as changed (or translated) by the AI service.
 */
class AIRemarks(
    var aIRemarksId: Int?, var remarksOriginal: String?, var remarksChanged: String?, var sourceId: Int?,
    var langCode: String?, var isTranslated: Int?, var aIEntityTypeId: Int?, var tokenUsed: Int?
) : BasePersistanceEntityElement(_entity) {
    companion object {
        private val _entity = Entity(EntityType.AIRemarks.value)
    }
}
