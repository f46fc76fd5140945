/*
 * Contract for a stored binary file. It exposes read-only metadata such as name, type, size, dates
 * and thumbnail, plus a few mutable parts: path, file name, deleted flag and sequence. The boxed
 * Integer returns allow null.
 */
package ZallaTia.Common.Files;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A binary file (photo, media, document) stored in the database or outside.
 */
public interface IBinaryFile extends IContentItem {

	String getBinaryFileExtraInfo();

	Integer getBinaryFileId();

	BinaryFileType getBinaryFileType();

	Date getCreationDate();

	String getDescription();

	String getFileType();

	String getName();

	String getPath();

	void setPath(String path);

	Integer getSize();

	Bitmap getThumbnail();

	Integer getTypeId();

	boolean isDeleted();

	void setIsDeleted(boolean isDeleted);

	boolean isExternalFile();

	String getFileName();

	void setFileName(String fileName);

	Integer getSequence();

	/**
	 * Unlike the other setters, setSequence may throw a checked exception.
	 */
	void setSequence(Integer sequence) throws Exception;
}
