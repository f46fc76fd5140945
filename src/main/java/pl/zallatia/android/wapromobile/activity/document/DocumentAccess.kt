package pl.zallatia.android.wapromobile.activity.document

import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessMsg
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange

object DocumentAccess {
    /**
     * True when the user has the right to add documents of this type; otherwise the reason is
     * appended to message.
     */
    @JvmStatic
    fun canCreateNewDocument(documentType: Int, message: StringBuffer): Boolean =
        AccessDefinitionRepository(null).CheckAccessDefinition(
            DocumentType.getType(documentType), AccessRange.KDodawanie, AccessMsg.KAccessMsgShow, message)
}
