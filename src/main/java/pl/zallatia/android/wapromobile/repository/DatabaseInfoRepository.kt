/*
 * A read-only repository for one DatabaseInfo entity that reports whether the local database has
 * any user. find runs a single scalar query on the configured database and wraps the answer.
 * modify accepts only unchanged entities and returns them as they are, so this repository never
 * writes anything.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.SqlClient.DataBaseManager
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DatabaseInfoRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity){

    /**
     * The entityIdentity is ignored: every lookup gives a fresh DatabaseInfo built from the
     * current state of the database.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement {
        val dbManager =
            DataBaseManager.getInstance(Application.instance.application.applicationContext)
                .getDbManager(Configuration.getDatabaseName())
        // The connector is fetched on each call, so the check always reflects the database at that
        // moment.
        val connector = dbManager.getDbConnector()

        // The database counts as empty when it holds no user
        val isUserTableEmpty = connector.executeScalar(SelectQuery) == null
        return DatabaseInfo(isUserTableEmpty)

    }

    /**
     * The entity cannot be saved: new, changed and deleted items are rejected with a translated
     * LibraryException, and any other unexpected state is rejected with a different message.
     */
    @Throws(LibraryException::class)
    override fun modify(item: EntityElement): EntityElement {
        when (item.state) {
            EntityState.New, EntityState.Changed, EntityState.Deleted -> {
                throw LibraryException(
                    Dictionary.getInstance().translate(
                        "ece1c6a2-2095-4c09-9905-15bfae3525c2",
                        "Encja nie może zostać zmodyfikowana.",
                        ContextType.Error
                    )
                )
            }
            // Unchanged items pass through, so a save of an untouched entity succeeds and returns
            // the same object.
            EntityState.Unchanged -> {}
            else -> throw LibraryException(
                Dictionary.getInstance().translate(
                    "dc955ec5-c701-496c-83c2-6c669dd84658",
                    "Nieobsługiwany stan encji.",
                    ContextType.Error
                )
            )
        }
        return item
    }

    companion object {
        /**
         * With limit 1, executeScalar reads at most one UserId, so a null result means the table
         * has no rows.
         */
        private const val SelectQuery: String = "select UserId from dbo_User limit 1"
    }
}
