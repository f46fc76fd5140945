package pl.zallatia.android.wapromobile.entity.document

/**
 * Orders document lines by the sort mode DocumentDetail.compareTo reads from the parameters.
 */
class DetailsComparator : Comparator<DocumentDetail> {
    override fun compare(first: DocumentDetail, second: DocumentDetail): Int = first.compareTo(second)
}
