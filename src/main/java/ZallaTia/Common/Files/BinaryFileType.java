package ZallaTia.Common.Files;

/**
 * Kind of a binary file.
 */
public enum BinaryFileType {
	Photo, Media, File
}
