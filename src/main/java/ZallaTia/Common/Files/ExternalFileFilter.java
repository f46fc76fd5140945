package ZallaTia.Common.Files;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file with the given name, with or without an extension ("12" accepts "12" and "12.jpg").
 */
public class ExternalFileFilter implements FilenameFilter {

	private final String _fileName;

	public ExternalFileFilter(final String fileName) {
		_fileName = fileName;
	}

	@Override
	public boolean accept(final File directory, final String name) {
		return name.equals(_fileName) || name.startsWith(_fileName + ".");
	}
}
