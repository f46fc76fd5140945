/*
 * Holds one parameter's name without the @ prefix, its default value and its database type.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Data.DbType

class QueryParameter(val name: String, val value: Any?, val type: DbType) { }
