/*
 * Carries one processed request's outcome, read from its database row.
 */
package pl.zallatia.android.wapromobile.repository.document

data class DocumentVerificationAssignmentResult(
    val requestGuid: String,
    val resultCode: Int,
    val resultMessage: String,
    val documentId: Int?
)
