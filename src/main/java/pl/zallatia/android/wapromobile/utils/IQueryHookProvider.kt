package pl.zallatia.android.wapromobile.utils

interface IQueryHookProvider {
    /** The hook of a column layout definition, or null when it has none. */
    fun getQueryHook(componentColumnLayoutDefinitionId: Int): QueryHook?
}
