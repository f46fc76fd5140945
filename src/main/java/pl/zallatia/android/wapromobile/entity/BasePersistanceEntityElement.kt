/*
 * Gives entity elements a write path and refresh reporting. persist queues doPersist on the
 * database write executor, while persistSync runs it on the caller's thread. Both hand the element
 * and its entity to EntityElementModifier. A failing write is logged and then reported to
 * ExceptionHandler as a PersistException, so no exception reaches the caller. Subclasses call
 * modified when a field changes, and updateRefreshState to pass the current state to
 * RefreshManager as a change type.
 */
package pl.zallatia.android.wapromobile.entity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IPersistance
import ZallaTia.Common.Entity.PersistException
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.RefreshElement
import ZallaTia.Common.RefreshManager
import ZallaTia.Replication.DBExecutor

import android.util.Log

import java.util.Arrays

abstract class BasePersistanceEntityElement : BaseEntityElement, IPersistance {

    constructor(entity: Entity?) : super(entity) {}

    /**
     * Only Unchanged is promoted, so a New or Deleted element keeps the state that decides its
     * insert or delete.
     */
    protected fun modified() {
        if (state === EntityState.Unchanged) {
            state = EntityState.Changed
        }
    }

    /**
     * Returns before the write runs; the write happens later, in the executor's order.
     */
    override fun persist() {
        DBExecutor.getDatabaseWriteExecutor().execute { doPersist() }
    }

    /** Writes on the calling thread, so the element's id is known on return. */
    fun persistSync() = doPersist()

    protected fun doPersist() {
        try {
            EntityElementModifier.modify(this as EntityElement, entity)
        } catch (e: Exception) {
            Log.i("Dumper", "BasePeristanceEntityElement/persist Err=" + e.message + ", entity = " + EntityType.getType(entity!!.id).name + ", " + Arrays.toString(e.stackTrace));
            try {
                throw PersistException()
            } catch (ex: PersistException) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Does nothing unless a subclass overrides refreshElement, whose default is null. Unchanged is
     * reported as Update, the same as Changed.
     */
    protected fun updateRefreshState() {
        val refreshElement = refreshElement;
        if (refreshElement != null) {
            var changeType: RefreshElement.ChangeType? = null

            when (state) {
                EntityState.Changed -> {
                    changeType = RefreshElement.ChangeType.Update
                }

                EntityState.Deleted -> {
                    changeType = RefreshElement.ChangeType.Delete
                }

                EntityState.New -> {
                    changeType = RefreshElement.ChangeType.Insert
                }

                EntityState.Unchanged -> {
                    changeType = RefreshElement.ChangeType.Update
                }
            }
            if (changeType != null) {
                refreshElement!!.setChangeType(changeType)
                RefreshManager.getInstance().addRefreshElement(refreshElement)
            }
        }
    }

    protected open val refreshElement: RefreshElement?
        get() = null
}
