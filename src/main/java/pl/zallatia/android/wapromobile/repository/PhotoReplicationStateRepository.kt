/*
 * Reads the single row of photo replication progress from the local SQLite database. It returns
 * null when the table is missing or has no rows. Before selecting, the code checks sqlite_master,
 * so a database without the table gives null instead of an error. Every prepared statement handle
 * is closed in a finally block.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.SQLite3.SQLite3

class PhotoReplicationStateRepository {

    private val sqLite3: SQLite3 = SQLite3.getInstance()

    data class PhotoReplicationState(
        val downloadedPhotoCount: Int,
        val totalPhotoCount: Int,
        val remainingReplicationCount: Int
    )

    @Throws(Exception::class)
    fun getPhotoReplicationState(): PhotoReplicationState? {
        if (!tableExists()) return null
        // Zero marks a statement that was never prepared, so the finally block skips closing it
        // when prepareStatement threw.
        var stm = 0L
        try {
            stm = sqLite3.prepareStatement(
                "SELECT DownloadedPhotoCount, TotalPhotoCount, RemainingReplicationCount " +
                        "FROM dbo_MobilePhotoReplicationState LIMIT 1"
            )
            if (!sqLite3.nextStep(stm)) return null
            return PhotoReplicationState(
                downloadedPhotoCount = sqLite3.getIntValue(stm, Column.DOWNLOADED_PHOTO_COUNT),
                totalPhotoCount = sqLite3.getIntValue(stm, Column.TOTAL_PHOTO_COUNT),
                remainingReplicationCount = sqLite3.getIntValue(stm, Column.REMAINING_REPLICATION_COUNT)
            )
        } finally {
            if (stm != 0L) sqLite3.closeStatement(stm)
        }
    }

    private fun tableExists(): Boolean {
        var stm = 0L
        try {
            stm = sqLite3.prepareStatement(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='dbo_MobilePhotoReplicationState'"
            )
            if (!sqLite3.nextStep(stm)) return false
            // COUNT(*) is read from column 0, and any positive count means the table exists.
            return sqLite3.getIntValue(stm, 0) > 0
        } finally {
            if (stm != 0L) sqLite3.closeStatement(stm)
        }
    }

    /**
     * These indexes follow the SELECT column order: downloaded, then total, then remaining.
     */
    private object Column {
        const val DOWNLOADED_PHOTO_COUNT = 0
        const val TOTAL_PHOTO_COUNT = 1
        const val REMAINING_REPLICATION_COUNT = 2
    }
}
