package pl.zallatia.android.wapromobile.utils

/**
 * Extra columns and joins put into a dynamic query in place of #columns# and #joins#.
 */
class QueryHook(val columns: String?, val joinClause: String?)
