package ZallaTia.Common.Service.File;

import android.app.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileService 
{
	private static volatile FileService _instance;
	private Application _application;
	
	/**
	 * Lazy singleton with double-checked locking. The volatile field makes the second null check
	 * see a fully built instance.
	 */
	public static FileService getInstance()
	{
		if (_instance == null) 
        {
        	synchronized (FileService.class) 
        	{
	        	if (_instance == null) 
	            {
	        		_instance = new FileService();
	            }
        	}
        }
		
		return _instance;
	}
	
	/**
	 * Must run before any cache method, since getCacheFolder reads _application.
	 */
	public void initailize(Application application)
	{
		_application = application;
	}
	
	public File createCacheFilePath()
	{
		// A random UUID gives each extracted file its own name in the cache folder.
		String name = UUID.randomUUID().toString();
		return getCacheFile(name);
	}
	
	/**
	 * Pobiera plik w katalogu cache
	 * @param name - Nazwa pliku w cache
	 * @return - Plik
	 */
	private File getCacheFile(String name)
	{
		if (name != null) 
		{
			File cacheFolder = getCacheFolder();
			if (cacheFolder != null) 
			{
				String filePath = cacheFolder.getAbsolutePath() + "/" + name;
				return new File(filePath);
			}
		}
		
		return null;
	}
	
	/**
	 * Wczytuje plik
	 * @param path - Ściezka pliku
	 * @return - Zawartość pliku
	 * @throws java.io.IOException
	 */
	public byte[] loadFile(String path) throws IOException
	{
		// path is a bare file name inside the cache folder, such as the one returned by
		// extractCacheFile. It is not a full path.
		File file = getCacheFile(path);
		if (file != null && file.exists())
		{
			FileInputStream inputStream = new FileInputStream(file);
			BufferedInputStream buffedInputStream =  new BufferedInputStream(inputStream);
			byte[] buffer = new byte[(int)file.length()];
			buffedInputStream.read(buffer);
			buffedInputStream.close();
			
			return buffer;
		}
		
		return null;
	}
	
	/**
	 * Pobiera katalog cache.
	 * @return Katalog.
	 */
	public File getCacheFolder()
	{
		// getExternalCacheDir returns null when external storage is unavailable. getCacheFile then
		// returns null.
		return _application.getExternalCacheDir();		
	}
	
	/**
	 * Rozpakowuje informację binarną do pliku w cache katalogu.
	 * @param binaryData - Informacja binarna
	 * @return Nazwa pliku.
	 * @throws java.io.IOException
	 */
	public String extractCacheFile(byte[] binaryData) throws IOException
	{
		if (binaryData != null)
		{
			File cacheFolder = createCacheFilePath();
			if (cacheFolder == null)
			{
				return null;
			}
			// Zapisuje plik.
			FileOutputStream fileOutputStream = new FileOutputStream(cacheFolder);
			BufferedOutputStream buffedOutputStream = new BufferedOutputStream(fileOutputStream);
			try
			{
				buffedOutputStream.write(binaryData);
			}
			finally
			{
				buffedOutputStream.close();
			}
			// Zwraca nazwę pliku w cache katalogu.
			return cacheFolder.getName();
		}
		
		return null;
	}
}
