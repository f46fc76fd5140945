/*
 * Stores signature records in dbo_AttributeValueBinarySignature and keeps each signature's file in
 * a directory named after that table. modify dispatches on the entity state to insert, update or
 * delete. Each of these runs one statement inside its own transaction, commits, and only then
 * handles the file, rolling back and rethrowing on any exception. Insert and update share the
 * parameter list from createParams, whose names must match the placeholders in the companion
 * queries. getThumbnail and getLackReason read single columns for a document and signing party,
 * apart from the write path.
 */
package pl.zallatia.android.wapromobile.repository.attributes

import ZallaTia.Common.Bitmap.BitmapManager
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Files.ExternalFileManager
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValueBinarySignature
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class AttributeValueBinarySignatureRepository
/// <summary>
/// Inicjuje instancje obiektu klasy <see cref="AttributeValueBinarySignatureRepository"/>.
/// </summary>
/// <param name="identity">Identyfikator obiektu repozytorium.</param>
(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /// <summary>
    /// Obiekt połączenia z bazą danych.
    /// </summary>
    protected val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).getDbConnector(Configuration.getDatabaseName())

    // Target directory for committed signature files; commitFile names each file there from the
    // record id and file type.
    private val _directory: File =
        ExternalFileManager.getInstance().getDirectory("dbo_AttributeValueBinarySignature")

    // Lookup by identity is not supported here and yields null for any identity.
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        // New, Changed and Deleted go to the matching write, and Unchanged comes back as it is.
        // Any other state raises a LibraryException with a translated message. The casts assume
        // that every item passed here is an AttributeValueBinarySignature.
        when (item.state) {
            EntityState.New -> return this.insertEntity(item as AttributeValueBinarySignature)
            EntityState.Changed -> return this.updateEntity(item as AttributeValueBinarySignature)
            EntityState.Deleted -> return this.deleteEntity(item as AttributeValueBinarySignature)
            EntityState.Unchanged -> return item
            else -> throw LibraryException(
                Dictionary.getInstance().translate(
                    "dc955ec5-c701-496c-83c2-6c669dd84658",
                    "Nieobsługiwany stan encji.",
                    ContextType.Error
                )
            )
        }
    }

    /// <summary>
    /// Wstawia informacje o encji do bazy danych.
    /// </summary>
    /// <param name="entity">Obiekt typu <see cref="AttributeValueBinarySignature"/>.</param>
    /// <returns>Wstawiony obiekt typu <see cref="AttributeValueBinarySignature"/> zawierający ustawioną flagę stanu encji.</returns>
    private fun insertEntity(entity: AttributeValueBinarySignature): AttributeValueBinarySignature? {
        // The row is committed before commitFile runs, so the file is moved or copied only for a
        // record already stored. Any exception in the block triggers rollbackTransaction and is
        // rethrown to the caller.
        try {
            val executeQuery = DbExecuteSingleQuery()
            executeQuery.queryTemplate = InsertQuery
            executeQuery.parameterList = this.createParams(entity, false)

            _connector!!.beginTransaction("AttributeValueBinarySignatureRepository/insertEntity")
            this._connector!!.executeNonQuery(executeQuery)
            _connector!!.commitTransaction()
            // Marking the entity Unchanged makes a later modify call return it without another
            // write.
            entity.state = EntityState.Unchanged

            this.commitFile(entity)
        } catch (e: Exception) {
            _connector!!.rollbackTransaction()
            throw e
        }
        return entity
    }

    /// <summary>
    /// Aktualizuje informacje o encji w bazie danych.
    /// </summary>
    /// <param name="entity">Obiekt typu <see cref="AttributeValueBinarySignature"/>.</param>
    /// <returns>Zaktualizowany obiekt typu <see cref="AttributeValueBinarySignature"/> zawierający ustawioną flagę stanu encji.</returns>
    private fun updateEntity(entity: AttributeValueBinarySignature): AttributeValueBinarySignature? {
        // Mirrors insertEntity with UpdateQuery. The row is matched by
        // @AttributeValueBinarySignatureId, so the entity's id must already exist in the table for
        // any row to change.
        try {
            val command = DbExecuteSingleQuery()
            command.queryTemplate = UpdateQuery
            command.parameterList = this.createParams(entity, true)

            this._connector!!.beginTransaction("AttributeValueBinarySignatureRepository/updateEntity")
            this._connector!!.executeNonQuery(command)
            this._connector!!.commitTransaction()

            // The state is reset only once the commit has succeeded.
            entity.state = EntityState.Unchanged

            // Runs the same file step as insertEntity, so the file of an updated row is again
            // copied or moved into the directory under the id-based name.
            this.commitFile(entity)
        } catch (e: Exception) {
            _connector!!.rollbackTransaction()
            throw e
        }

        return entity
    }

    /// <summary>
    /// Usuwa informacje o encji z bazy danych.
    /// </summary>
    /// <param name="entity">Obiekt typu <see cref="AttributeValueBinarySignature"/>.</param>
    /// <returns>Zawsze null.</returns>
    private fun deleteEntity(entity: AttributeValueBinarySignature): AttributeValueBinarySignature? {
        try {
            val command = DbExecuteSingleQuery()
            command.queryTemplate = DeleteQuery
            val parameters = mutableListOf<DbParameter>()
            // Only the id is bound, since the delete matches on AttributeValueBinarySignatureId
            // alone.
            val parameter = createParameter(
                "@AttributeValueBinarySignatureId",
                DbType.Integer,
                entity.attributeValueBinarySignatureId
            )
            parameters.add(parameter)
            command.parameterList = parameters

            this._connector!!.beginTransaction("AttributeValueBinarySignatureRepository/deleteEntity")
            this._connector!!.executeNonQuery(command)
            this._connector!!.commitTransaction()
            // The file is removed only after the row delete is committed. It is the file at
            // entity.path, which after a move points into the directory.
            this.deleteFile(entity.path)
        } catch (e: Exception) {
            _connector!!.rollbackTransaction()
            throw e
        }
        return null
    }

    // A null path does nothing. The Boolean result of File.delete is ignored, so a missing file
    // raises no error.
    private fun deleteFile(path: String?) {
        if (path != null) {
            val file = File(path)
            file.delete()
        }
    }

    // Builds the fourteen parameters bound by InsertQuery and UpdateQuery, named exactly like
    // their placeholders; both write methods rely on this list.
    private fun createParams(
        entity: AttributeValueBinarySignature,
        includeSignatureId: Boolean
    ): MutableList<DbParameter?> {
        val parameters = mutableListOf<DbParameter?>()
        var parameter: DbParameter? = null
        parameter = createParameter(
            "@AttributeValueBinarySignatureId",
            DbType.Integer,
            entity.attributeValueBinarySignatureId
        )
        parameters.add(parameter)
        parameter = createParameter("@DocumentId", DbType.Integer, entity.documentId)
        parameters.add(parameter)
        parameter =
            createParameter("@IsFinancialDocument", DbType.Integer, entity.isFinancialDocument)
        parameters.add(parameter)
        parameter = createParameter(
            "@SignatureAssignmentId",
            DbType.Integer,
            entity.signatureAssignmentId
        )
        parameters.add(parameter)
        parameter = createParameter("@Sequence", DbType.Integer, entity.sequence)
        parameters.add(parameter)
        parameter = createParameter("@Name", DbType.Text, entity.name)
        parameters.add(parameter)
        parameter = createParameter("@Description", DbType.Text, entity.description)
        parameters.add(parameter)
        parameter = createParameter("@FileType", DbType.Text, entity.fileType)
        parameters.add(parameter)
        parameter = createParameter("@Size", DbType.Integer, entity.size)
        parameters.add(parameter)
        // The thumbnail and value bitmaps are converted to bytes with the entity's compressFormat
        // and bound as Blob parameters.
        val thumbnailBytes =
            BitmapManager.getInstance().getByteArray(entity.thumbnail, entity.compressFormat)
        parameter = createParameter("@Thumbnail", DbType.Blob, thumbnailBytes)
        parameters.add(parameter)
        val valueBytes =
            BitmapManager.getInstance().getByteArray(entity.value, entity.compressFormat)
        parameter = createParameter("@Value", DbType.Blob, valueBytes)
        parameters.add(parameter)
        parameter = createParameter("@CreateDate", DbType.DateTime, entity.createDate)
        parameters.add(parameter)
        // A lack reason is stored only when signatureAssignmentId is -1. For example, an id of 7
        // writes NULL even if lackReason is set, while -1 writes entity.lackReason.
        parameter = createParameter(
            "@LackReason",
            DbType.Text,
            if (entity.signatureAssignmentId != -1) null else entity.lackReason
        )
        parameters.add(parameter)
        // The Boolean is stored as 1 or 0, the same mapping that getThumbnail and getLackReason
        // use when filtering, so those reads match the rows written here.
        parameter = createParameter(
            "@IsCustomerSignature",
            DbType.Integer,
            if (entity.isCustomerSignature) 1 else 0
        )
        parameters.add(parameter)
        return parameters
    }

    /// <summary>
    /// Kopiuje lub przenosi plik podpisu do katalogu repozytorium.
    /// Przy przeniesieniu zmienia ścieżkę do pliku na ścieżkę repozytorium.
    /// </summary>
    /// <param name="signature">Obiekt typu <see cref="AttributeValueBinarySignature"/> zawierający podpis.</param>
    private fun commitFile(signature: AttributeValueBinarySignature) {
        val path = signature.path
        if (path != null) {
            val signatureFile =
                File(path)
            // The file name is the id text followed directly by fileType with no separator. For
            // example, id 42 with fileType ".png" gives 42.png.
            val destinationFile = File(
                _directory
                , signature.attributeValueBinarySignatureId?.toString() + signature.fileType
            )
            // A copy leaves the source file and signature.path untouched. Otherwise the file is
            // renamed into the directory, and path is switched to the new location once the
            // rename succeeds.
            if (signature.isDoCopy) {
                // use closes both streams even if the transfer throws; transferFrom copies
                // inChannel.size() bytes into the destination starting at position 0.
                FileInputStream(signatureFile).use { src ->
                    FileOutputStream(destinationFile).use { dst ->
                        val inChannel = src.channel
                        val outChannel = dst.channel
                        outChannel.transferFrom(inChannel, 0, inChannel.size())
                        inChannel.close()
                        outChannel.close()
                    }
                }
            } else {
                // When renameTo returns false nothing is thrown, and path keeps pointing at the
                // source file.
                if (signatureFile.renameTo(destinationFile)) {
                    signature.path = destinationFile.path
                }
            }
        }
    }

    // Returns the Thumbnail bytes of the first row that matches the document and signing party, or
    // null when no row matches.
    fun getThumbnail(documentId: Int?, isCustomerSignature: Boolean): ByteArray? {
        val executeQuery = DbExecuteSingleQuery()
        var thumbnail: ByteArray? = null
        val parameters = mutableListOf<DbParameter?>()
        executeQuery.queryTemplate = GetThumbnailQuery
        parameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        parameters.add(
            createParameter(
                "@IsCustomerSignature", DbType.Integer,
                if (isCustomerSignature) 1 else 0
            )
        )
        executeQuery.parameterList = parameters
        val reader = _connector!!.executeReader(executeQuery)
        if (reader.nextResult()) {
            thumbnail = reader.getBytes(reader.getOrdinal("Thumbnail"))
        }
        reader.close()
        return thumbnail
    }

    // Works like getThumbnail but reads the LackReason text from the first matching row; it stays
    // null when no row matches.
    fun getLackReason(documentId: Int?, isCustomerSignature: Boolean): String? {
        val executeQuery = DbExecuteSingleQuery()
        var lackReason: String? = null
        val parameters = mutableListOf<DbParameter?>()
        executeQuery.queryTemplate = GetLackReasonQuery
        parameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        parameters.add(
            createParameter(
                "@IsCustomerSignature", DbType.Integer,
                if (isCustomerSignature) 1 else 0
            )
        )
        executeQuery.parameterList = parameters
        val reader = _connector!!.executeReader(executeQuery)
        if (reader.nextResult()) {
            lackReason = reader.getString(reader.getOrdinal("LackReason"))
        }
        reader.close()
        return lackReason
    }

    // The query texts name the table through TableName, and their @ placeholder names must stay in
    // step with createParams and the read methods. _directory passes the same table name as a
    // separate literal, so the two must be changed together.
    companion object {
        /// <summary>
        /// Nazwa tablicy w bazie danych.
        /// </summary>
        const val TableName: String = "dbo_AttributeValueBinarySignature"

        /// <summary>
        /// Query definition for updating signature
        /// </summary>
        private val UpdateQuery = "update $TableName set " +
                "DocumentId=@DocumentId, " +
                "IsFinancialDocument=@IsFinancialDocument, " +
                "SignatureAssignmentId=@SignatureAssignmentId, " +
                "Sequence=@Sequence, " +
                "Name=@Name, " +
                "Description=@Description, " +
                "FileType=@FileType, " +
                "Size=@Size, " +
                "Thumbnail=@Thumbnail, " +
                "Value=@Value, " +
                "CreateDate=@CreateDate, " +
                "LackReason=@LackReason, " +
                "IsCustomerSignature=@IsCustomerSignature " +
                "where AttributeValueBinarySignatureId=@AttributeValueBinarySignatureId"

        /// <summary>
        /// Query definition for inserting signature
        /// </summary>
        private val InsertQuery = "insert into $TableName (" +
                "AttributeValueBinarySignatureId, " +
                "DocumentId, " +
                "IsFinancialDocument, " +
                "SignatureAssignmentId, " +
                "Sequence, " +
                "Name, " +
                "Description, " +
                "FileType, " +
                "Size, " +
                "Thumbnail, " +
                "Value, " +
                "CreateDate, " +
                "LackReason, " +
                "IsCustomerSignature" +
                ") values (" +
                "@AttributeValueBinarySignatureId, " +
                "@DocumentId, " +
                "@IsFinancialDocument, " +
                "@SignatureAssignmentId, " +
                "@Sequence, " +
                "@Name, " +
                "@Description, " +
                "@FileType, " +
                "@Size, " +
                "@Thumbnail, " +
                "@Value, " +
                "@CreateDate, " +
                "@LackReason, " +
                "@IsCustomerSignature" +
                ")"

        /// <summary>
        /// Query definition for deleting signature 
        /// </summary>
        private val DeleteQuery = "delete from $TableName where " +
                "AttributeValueBinarySignatureId=@AttributeValueBinarySignatureId"

        /// <summary>
        /// Query definition for getting lack reason for given document and signature party.
        /// </summary>
        private val GetLackReasonQuery = "select LackReason from $TableName avbs where avbs.DocumentId = @DocumentId and avbs.IsCustomerSignature = @IsCustomerSignature"

        /// <summary>
        /// Query definition for getting thumbnail for given document and signature party.
        /// </summary>
        private val GetThumbnailQuery = "select Thumbnail from $TableName avbs where avbs.DocumentId = @DocumentId and avbs.IsCustomerSignature = @IsCustomerSignature"
    }
}
