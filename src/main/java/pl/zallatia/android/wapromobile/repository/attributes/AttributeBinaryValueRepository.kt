/*
 * Stores binary attribute values in two places. Each row of dbo_AttributeValueBinary holds
 * metadata and a thumbnail blob. The full content lives in a file named by the row id plus its
 * file type, inside a directory derived from the table name. Reads go through prepareDataReader
 * and one of two row mappers, which mark each result Unchanged and set its path when the local
 * file exists; loadFullImageToFile pulls the Value blob into that file on demand. Writes go
 * through modify, which dispatches on entity state; insert and update run in a connector
 * transaction and only after committing move or copy the item's file into its final name.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Bitmap.BitmapManager
import ZallaTia.Common.Bitmap.BitmapResizer
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Files.ExternalFileManager
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import android.graphics.BitmapFactory

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Base-class signatures take EntityElement, but modify casts to AttributeBinaryValue, so any other
 * element type passed there fails with a ClassCastException.
 */
class AttributeBinaryValueRepository(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Fetched by Configuration.databaseName when the repository is constructed; every read, write
     * and transaction in this class goes through this one connector.
     */
    protected val _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        .getDbManager(Configuration.databaseName)
        .getDbConnector(Configuration.databaseName)

    /**
     * Maps the first row matching entityIdentity into an AttributeBinaryValue, or returns null
     * when no row matches.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var result: EntityElement? = null
        val reader = prepareDataReader(entityIdentity)
        result = getOneValue(reader)
        reader.close()

        return result
    }

    /**
     * Unlike find, uses SelectValueListQuery, so each item's image is built from the full Value
     * blob; returns every matching row, or an empty list when none match.
     */
    fun findAll(entityIdentity: EntityIdentity, parentEntity: EntityElement?, entityId: Int, entityElementId: Int): List<AttributeBinaryValue> {
        val reader = prepareDataReader(entityIdentity, SelectValueListQuery)
        val result = getValueList(reader, parentEntity, entityId, entityElementId)
        reader.close()

        return result
    }

    /**
     * Returns one row's Thumbnail bytes as stored (encoded, not decoded into a bitmap), or null
     * when no row has that id.
     */
    fun getThumbnail(attributeValueBinaryId: Int): ByteArray? {
        val executeQuery = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@AttributeValueBinaryId", DbType.Integer, attributeValueBinaryId))
        executeQuery.queryTemplate = SelectThumbnailQuery
        executeQuery.parameterList = parameterList

        val reader = _connector.executeReader(executeQuery)
        var result: ByteArray? = null
        if (reader.nextResult()) {
            result = reader.getBytes(0)
        }
        reader.close()

        return result
    }

    /**
     * Fetches the full Value blob into Directory under id plus fileType and records the file's
     * absolute path on the item; for id 12 and fileType ".png" the file is 12.png.
     */
    fun loadFullImageToFile(item: AttributeBinaryValue) {
        // An existing path means the content is already local, so no query runs.
        if (item.path != null) {
            return
        }
        // An item without an id has no row to read and is left untouched.
        val attributeBinaryValueId = item.attributeBinaryValueId ?: return
        val executeQuery = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@AttributeValueBinaryId", DbType.Integer, attributeBinaryValueId))
        executeQuery.queryTemplate = SelectValueQuery
        executeQuery.parameterList = parameterList

        val reader = _connector.executeReader(executeQuery)
        if (reader.nextResult()) {
            // A NULL Value leaves path unset, so the item still shows no local content.
            val data = if (reader.isDBNull(0)) null else reader.getBytes(0)
            if (data != null) {
                // writeBytes replaces any file already present under that name.
                val file = File(Directory, attributeBinaryValueId.toString() + item.fileType)
                file.writeBytes(data)
                item.path = file.absolutePath
            }
        }
        reader.close()
    }


    /**
     * New inserts, Changed updates, Deleted removes the row and file and yields null, and any
     * state not listed raises a translated LibraryException.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return when (item.state) {
            EntityState.New -> insertEntity(item as AttributeBinaryValue)
            EntityState.Changed -> updateEntity(item as AttributeBinaryValue)
            EntityState.Deleted -> deleteEntity(item as AttributeBinaryValue)
            EntityState.Unchanged -> item
            else -> throw LibraryException(
                Dictionary.getInstance().translate(
                    "dc955ec5-c701-496c-83c2-6c669dd84658",
                    "Nieobsługiwany stan encji.",
                    ContextType.Error)
            )
        }
    }

    /**
     * Puts the item's working file under its final name, id plus fileType, in Directory; does
     * nothing when path is null. The id must already be set, which insertEntity does before
     * calling this.
     */
    private fun commitFile(item: AttributeBinaryValue) {
        val filePath = item.path ?: return
        val tempFile = File(filePath)
        val finalizedFile = File(Directory, item.attributeBinaryValueId.toString() + item.fileType)
        // With isDoCopy the source file is kept and its bytes are copied through file channels;
        // otherwise the file is moved with renameTo.
        if (item.isDoCopy) {
            val istream = FileInputStream(tempFile)
            val ostream = FileOutputStream(finalizedFile)
            val fcin = istream.channel
            val fcout = ostream.channel
            fcout.transferFrom(fcin, 0, fcin.size())
            fcin.close()
            fcout.close()
            istream.close()
            ostream.close()
        } else {
            tempFile.renameTo(finalizedFile)
        }
    }

    /**
     * Builds the parameters shared by InsertQuery and UpdateQuery; id is passed separately so
     * insert can use a newly allocated one. Value is not among them, so the full content is not
     * written to the table here.
     */
    private fun createParams(item: AttributeBinaryValue, id: Int): List<DbParameter> {
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@AttributeValueBinaryId", DbType.Integer, id))
        parameterList.add(createParameter("@Sequence", DbType.Integer, item.sequence))
        parameterList.add(createParameter("@Name", DbType.Text, item.name))
        parameterList.add(createParameter("@Description", DbType.Text, item.description))
        parameterList.add(createParameter("@FileType", DbType.Text, item.fileType))
        parameterList.add(createParameter("@Size", DbType.Integer, item.size))
        // The thumbnail is encoded with compressFormat; if either is missing, the Thumbnail column
        // is written as NULL.
        val thumbnail = if (item.thumbnail == null || item.compressFormat == null)
            null
        else
            BitmapManager.getInstance().getByteArray(item.thumbnail, item.compressFormat!!)
        parameterList.add(createParameter("@Thumbnail", DbType.Blob, thumbnail))
        parameterList.add(createParameter("@CreateDate", DbType.DateTime, item.createDate))
        return parameterList
    }

    /**
     * Deletes the row by id, then the local file at item.path; always returns null, so modify
     * hands back no entity for a deleted item.
     */
    private fun deleteEntity(item: AttributeBinaryValue?): AttributeBinaryValue? {
        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = DeleteQuery
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@AttributeValueBinaryId", DbType.Integer, item?.attributeBinaryValueId))
        executeQuery.parameterList = parameterList
        _connector.executeNonQuery(executeQuery)
        deleteFile(item?.path)
        return null
    }

    private fun deleteFile(filePath: String?) {
        if (filePath != null) {
            val file = File(filePath)
            file.delete()
        }
    }

    /**
     * Looks up id plus fileType in Directory through ExternalFileManager; the mappers treat a null
     * result as no local copy. A null id becomes the text "null" in the name.
     */
    private fun getFile(id: Int?, fileType: String?): File? {
        val externalFileManager = ExternalFileManager.getInstance()
        return externalFileManager.getFileByFileName(Directory, id.toString() + fileType)
    }

    /**
     * Maps only the first row: the loop returns on its first pass, so later rows are ignored and
     * an empty reader gives null. Column ordinals are looked up once, before reading.
     */
    private fun getOneValue(reader: IDataReader): AttributeBinaryValue? {
        val attributeValueBinaryIdIndex = reader.getOrdinal("AttributeValueBinaryId")
        val nameIndex = reader.getOrdinal("Name")
        val descriptionIndex = reader.getOrdinal("Description")
        val fileTypeIndex = reader.getOrdinal("FileType")
        val sizeIndex = reader.getOrdinal("Size")
        val thumbnailIndex = reader.getOrdinal("Thumbnail")
        val createDateIndex = reader.getOrdinal("CreateDate")
        val sequenceIndex = reader.getOrdinal("Sequence")
        val bitmapManager = BitmapManager.getInstance()
        while (reader.nextResult()) {
            val attributeValueBinaryId = reader.getInt32(attributeValueBinaryIdIndex)
            val name = reader.getString(nameIndex)
            val description = if (reader.isDBNull(descriptionIndex)) null else reader.getString(descriptionIndex)
            val fileType = reader.getString(fileTypeIndex)
            val size = reader.getInt32(sizeIndex)
            val thumbnailData = if (reader.isDBNull(thumbnailIndex)) null else reader.getBytes(thumbnailIndex)
            val file = getFile(attributeValueBinaryId, fileType)
            // The flag passed as isNotCopied is simply whether a local file was found.
            val isNotCopied = file != null
            val date = readDate(reader, createDateIndex)
            val sequence = reader.getInt32(sequenceIndex)
            // Without a stored thumbnail, build one from the local file
            val image = when {
                thumbnailData != null -> bitmapManager.loadThumbnail(thumbnailData, null)
                file != null -> {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    BitmapResizer.resize(bitmap, 120)
                }
                else -> null
            }
            val value = AttributeBinaryValue(
                attributeValueBinaryId,
                description,
                fileType,
                size,
                name,
                image,
                isNotCopied,
                date,
                sequence)
            // Path is set only when a local file exists, which is what lets loadFullImageToFile
            // skip the download.
            if (file != null) {
                value.path = file.getPath()
            }
            value.state = EntityState.Unchanged
            return value
        }
        return null
    }

    /**
     * Maps every row like getOneValue, but the image comes only from the Value blob through
     * loadThumbnail. There is no fallback to the local file, so a row with NULL Value gets no
     * image.
     */
    private fun getValueList(reader: IDataReader, parentEntity: EntityElement?,
                             entityId: Int, entityElementId: Int): List<AttributeBinaryValue> {
        val result = ArrayList<AttributeBinaryValue>()
        val attributeValueBinaryIdIndex = reader.getOrdinal("AttributeValueBinaryId")
        val nameIndex = reader.getOrdinal("Name")
        val descriptionIndex = reader.getOrdinal("Description")
        val fileTypeIndex = reader.getOrdinal("FileType")
        val sizeIndex = reader.getOrdinal("Size")
        val valueIndex = reader.getOrdinal("Value")
        val createDateIndex = reader.getOrdinal("CreateDate")
        val sequenceIndex = reader.getOrdinal("Sequence")
        val bitmapManager = BitmapManager.getInstance()
        while (reader.nextResult()) {
            val attributeValueBinaryId = reader.getInt32(attributeValueBinaryIdIndex)
            val name = reader.getString(nameIndex)
            val description = if (reader.isDBNull(descriptionIndex)) null else reader.getString(descriptionIndex)
            val fileType = reader.getString(fileTypeIndex)
            val size = reader.getInt32(sizeIndex)
            val value = if (reader.isDBNull(valueIndex)) null else reader.getBytes(valueIndex)
            val file = getFile(attributeValueBinaryId, fileType)
            val isNotCopied = file != null
            val date = readDate(reader, createDateIndex)
            val sequence = reader.getInt32(sequenceIndex)
            val image = if (value == null) null else bitmapManager.loadThumbnail(value, null)

            val item = AttributeBinaryValue(
                attributeValueBinaryId,
                description,
                fileType,
                size,
                name,
                image,
                isNotCopied,
                date,
                sequence)
            if (file != null) {
                 item.path = file.getPath()
            }
            item.state = EntityState.Unchanged
            result.add(item)
        }
        return result
    }

    /**
     * Allocates an id if needed, writes the row, marks the item Unchanged, commits, and only then
     * moves the file into place. On an exception the transaction is rolled back and the exception
     * rethrown.
     */
    private fun insertEntity(item: AttributeBinaryValue): AttributeBinaryValue {
        try {
            _connector.beginTransaction("AttributeBinaryValueRepository/insertEntity")
            val executeQuery = DbExecuteSingleQuery()
            executeQuery.queryTemplate = InsertQuery
            // A null or 0 id means none is assigned. The next id comes from the user pool, which
            // is advanced by one; e.g. pool value 57 gives this row 57 and stores 58.
            var id = item.attributeBinaryValueId ?: 0
            if (id == 0) {
                val userPoolRepo = UserPoolRepository(null)
                id = userPoolRepo.getNextId(UserPoolType.AttributeBinaryValue)
                userPoolRepo.setNextId(UserPoolType.AttributeBinaryValue, id + 1)
            }
            executeQuery.parameterList = createParams(item, id)
            // Set before the insert and before commitFile, which names the final file from this
            // id.
            item.setAttributeValueBinaryId(id)
            _connector.executeNonQuery(executeQuery)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            commitFile(item)
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }


    /**
     * Builds the query text and fills parameterList from entityIdentity via the base class's
     * bindParameters. Defaults to SelectQuery, so find never loads the Value blob; callers close
     * the returned reader.
     */
    private fun prepareDataReader(entityIdentity: EntityIdentity, query: String = SelectQuery): IDataReader {
        val executeQuery = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        executeQuery.queryTemplate = bindParameters(query, entityIdentity, parameterList)
        executeQuery.parameterList = parameterList

        return _connector.executeReader(executeQuery)
    }

    /**
     * Returns null for a NULL CreateDate. Any read failure is passed to ExceptionHandler and also
     * yields null, so one bad date does not stop the row mapping.
     */
    private fun readDate(reader: IDataReader, createDateOrdinal: Int): Date? {
        return try {
            if (reader.isDBNull(createDateOrdinal)) {
                null
            } else {
                reader.getDateTime(createDateOrdinal)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            null
        }
    }


    /**
     * Same transaction pattern as insertEntity but keeps the item's id; a null id becomes 0 in the
     * WHERE clause. Commits before commitFile moves the file.
     */
    private fun updateEntity(item: AttributeBinaryValue): AttributeBinaryValue {
        try {
            _connector.beginTransaction("AttributeBinaryValueRepository/updateEntity")
            val executeQuery = DbExecuteSingleQuery()
            executeQuery.queryTemplate = UpdateQuery
            executeQuery.parameterList = createParams(item, item.attributeBinaryValueId?: 0)
            _connector.executeNonQuery(executeQuery)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            commitFile(item)
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    companion object {

        /**
         * Reused by every getBinaryValuePath call and cleared at its start.
         */
        private val BinaryValuePathBuilder = StringBuilder()
        /**
         * Resolved once from TableName and shared by all instances; every content file written or
         * looked up by this class lives here.
         */
        private val Directory = ExternalFileManager.getInstance().getDirectory(AttributeBinaryValueRepository.TableName)

        /**
         * Joins Directory's absolute path, the platform separator and fileName, e.g. "12.png"
         * gives that directory's path followed by /12.png on Android; a null or empty fileName
         * gives null.
         */
        @JvmStatic
        fun getBinaryValuePath(fileName: String?): String? {
            if (fileName == null || fileName.length == 0)
                return null
            BinaryValuePathBuilder.setLength(0)
            BinaryValuePathBuilder.append(Directory.absolutePath)
            BinaryValuePathBuilder.append(File.separatorChar)
            BinaryValuePathBuilder.append(fileName)
            return BinaryValuePathBuilder.toString()
        }

        const val TableName = "dbo_AttributeValueBinary"

        /**
         * Leaves out the Value blob; full content is read only through SelectValueQuery and, for
         * findAll, SelectValueListQuery.
         */
        private const val SelectQuery: String = "select " +
                "   AttributeValueBinaryId," +
                "    Description," +
                "    FileType," +
                "    Size," +
                "    Name," +
                "    Thumbnail," +
                "   CreateDate," +
                "   Sequence" +
                " from " +
                "   " + TableName
        /**
         * SelectQuery with Value in place of Thumbnail, for findAll, whose getValueList builds the
         * image from Value.
         */
        private const val SelectValueListQuery: String = "select " +
                "   AttributeValueBinaryId," +
                "    Description," +
                "    FileType," +
                "    Size," +
                "    Name," +
                "    Value," +
                "   CreateDate," +
                "   Sequence" +
                " from " +
                "   " + TableName
        /**
         * Full content of one row, read only by loadFullImageToFile.
         */
        private const val SelectValueQuery: String = "select " +
                " Value" +
                " from " +
                "   " + TableName +
                " where " +
                "  AttributeValueBinaryId = @AttributeValueBinaryId"
        /**
         * Used only by getThumbnail.
         */
        private const val SelectThumbnailQuery: String = "select " +
                " Thumbnail" +
                " from " +
                "   " + TableName +
                " where " +
                "  AttributeValueBinaryId = @AttributeValueBinaryId"

        /**
         * Has no Value column, so an inserted row carries only metadata and thumbnail.
         */
        private const val InsertQuery: String = ("insert into " + TableName
                + " (AttributeValueBinaryId, Description, FileType, Size, Name, Thumbnail, CreateDate, Sequence)" +
                " values (@AttributeValueBinaryId, @Description, @FileType, @Size, @Name, @Thumbnail, @CreateDate, @Sequence)")

        /**
         * Rewrites every column except the id and Value.
         */
        private const val UpdateQuery: String = "update " + TableName +
                " set Description = @Description, FileType = @FileType, Size = @Size, Name = @Name, Thumbnail = @Thumbnail" +
                ", CreateDate = @CreateDate, Sequence = @Sequence where AttributeValueBinaryId = @AttributeValueBinaryId"

        private const val DeleteQuery: String = "delete from " + TableName +
                " where AttributeValueBinaryId = @AttributeValueBinaryId"
    }
}
