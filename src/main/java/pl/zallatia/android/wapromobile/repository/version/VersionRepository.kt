/*
 * Reads the version name of the local SQLite database; find and modify are stubs that return null.
 * The constructor fixes a connector for the configured database, and each read of versionName runs
 * two queries on it. The first query checks that the dbo_Version table exists, and only then is
 * the version row read, so a database without that table yields an empty name instead of a query
 * error.
 */
package pl.zallatia.android.wapromobile.repository.version

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class VersionRepository @Throws(Exception::class) constructor(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

  override fun find(entityIdentity: EntityIdentity): EntityElement? {
    return null
  }

  override fun modify(item: EntityElement): EntityElement? {
    return null
  }

  companion object {
    /**
     * MAX without GROUP BY yields a single row; in SQLite the bare VersionName column comes from
     * the row that holds the highest VersionId.
     */
    const val SelectQuery = "SELECT MAX (VersionId), VersionName FROM dbo_Version"
    /**
     * Returns one row holding 1 when the table exists, and no rows otherwise.
     */
    const val ExistsQuery = "SELECT 1 FROM sqlite_master WHERE type='table' AND name='dbo_Version'"
  }

  private val _connector: IDbConnector

  init {
    val manager = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext)
    // The connector is chosen once, by the configured database name, and is reused by every later
    // call.
    _connector = manager.getDbManager(Configuration.getDatabaseName()).getDbConnector()
  }

  /**
   * There is no caching: each access runs both queries again.
   */
  @get:JvmName("versionName")
  val versionName: String get() = getVersionName()

  @Throws(LibraryException::class)
  fun getVersionName(): String {
    val selectQuery = DbExecuteSingleQuery()
    val existsQuery = DbExecuteSingleQuery()
    selectQuery.setQueryTemplate(SelectQuery)
    existsQuery.setQueryTemplate(ExistsQuery)
    val reader = _connector.executeReader(existsQuery)
    var count = 0
    // With no row, count stays 0, so a missing table skips the select and returns an empty name.
    while (reader.nextResult())
      count = reader.getInt32(0)
    reader.close()
    if (count == 1) {
      val reader = _connector.executeReader(selectQuery)
      // Value of the last row read; a missing name counts as empty
      var versionName = ""
      while (reader.nextResult())
        versionName = reader.getString(reader.getOrdinal("VersionName")) ?: ""
      reader.close()
      return versionName
    }
    return ""
  }
}
