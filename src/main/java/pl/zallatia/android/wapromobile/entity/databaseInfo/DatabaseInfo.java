/*
 * Carries one record with an emptiness flag and replication progress counters (current table name,
 * progress, bytes received and sent, and counts and indexes of tables to download and upload),
 * each a nullable wrapper set one at a time through plain setters, while the static find loads the
 * record through a DatabaseInfoRepository.
 */
package pl.zallatia.android.wapromobile.entity.databaseInfo;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.DatabaseInfoRepository;

/**
 * State of the local database and of its replication.
 */
public class DatabaseInfo extends BasePersistanceEntityElement {
	/**
	 * One descriptor is shared by all instances, and each constructor passes it to the superclass.
	 */
	private static final Entity _entity = new Entity(EntityType.DatabaseInfo.getValue());
	private Boolean _isEmpty;
	private String _tableName;
	private Integer _progress;
	private Integer _bytesReceived;
	private Integer _bytesSent;
	private Integer _downloadTableCount;
	private Integer _uploadTableCount;
	private Integer _downloadTableIndex;
	private Integer _uploadTableIndex;

	public DatabaseInfo() {
		super(_entity);
	}

	/**
	 * Only the emptiness flag is set here; every counter stays null until its setter is called.
	 */
	public DatabaseInfo(final Boolean isEmpty) {
		this();
		_isEmpty = isEmpty;
	}

	public Boolean isEmpty() {
		return _isEmpty;
	}

	public void setEmpty(final Boolean value) {
		_isEmpty = value;
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(final String value) {
		_tableName = value;
	}

	public Integer getProgress() {
		return _progress;
	}

	public void setProgress(final Integer value) {
		_progress = value;
	}

	public Integer getBytesReceived() {
		return _bytesReceived;
	}

	public void setBytesReceived(final Integer value) {
		_bytesReceived = value;
	}

	public Integer getBytesSent() {
		return _bytesSent;
	}

	public void setBytesSent(final Integer value) {
		_bytesSent = value;
	}

	public Integer getDownloadTableCount() {
		return _downloadTableCount;
	}

	public void setDownloadTableCount(final Integer value) {
		_downloadTableCount = value;
	}

	public Integer getUploadTableCount() {
		return _uploadTableCount;
	}

	public void setUploadTableCount(final Integer value) {
		_uploadTableCount = value;
	}

	public Integer getDownloadTableIndex() {
		return _downloadTableIndex;
	}

	public void setDownloadTableIndex(final Integer value) {
		_downloadTableIndex = value;
	}

	public Integer getUploadTableIndex() {
		return _uploadTableIndex;
	}

	public void setUploadTableIndex(final Integer value) {
		_uploadTableIndex = value;
	}

	/**
	 * Looks up with an EntityIdentity built with no arguments and casts the result, so it throws
	 * ClassCastException if the repository returns another type; exceptions from the repository
	 * propagate unchanged.
	 */
	public static DatabaseInfo find() throws Exception {
		return (DatabaseInfo) new DatabaseInfoRepository(null).find(new EntityIdentity());
	}
}
