package ZallaTia.Controls.BinaryFile;

import ZallaTia.Common.Files.BinaryFile;
import ZallaTia.Common.Files.IBinaryFile;

/** A file shown by BinaryFileView: a copy of a binary file's data with its thumbnail. */
public class BinaryFileItem extends BinaryFile
{
	public BinaryFileItem(IBinaryFile file)
	{
		super(file.getBinaryFileId(), file.getTypeId(), file.getName(), file.getBinaryFileType(), file.getPath(),
				file.getSize() == null ? 0 : file.getSize(), file.getFileType(), file.getDescription(), file.isExternalFile(),
				file.getBinaryFileExtraInfo(), file.getCreationDate());
		setThumbnail(file.getThumbnail() != null ? file.getThumbnail() : BinaryFileView.getThumbnailByFileType(file, false));
	}
}
