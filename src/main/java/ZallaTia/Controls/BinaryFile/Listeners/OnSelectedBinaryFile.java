/*
 * Callback taking one BinaryFileItem; its single method may throw any exception.
 */
package ZallaTia.Controls.BinaryFile.Listeners;

import ZallaTia.Controls.BinaryFile.BinaryFileItem;

public interface OnSelectedBinaryFile
{
	void selectedFile(BinaryFileItem binaryFile) throws Exception;
}
