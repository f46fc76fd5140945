package pl.zallatia.android.wapromobile.repository.docNumeration

/** A document number made from the numbering mask and the sequence value it used. */
class DocumentNumber(val number: String, val nextNumber: Int)
