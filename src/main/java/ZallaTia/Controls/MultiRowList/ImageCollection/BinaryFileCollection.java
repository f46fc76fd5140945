package ZallaTia.Controls.MultiRowList.ImageCollection;

import ZallaTia.Common.Files.IBinaryFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Klasa zawierajaca kolekcje obowiazujacych <see cref="IBinaryFile" />
 */
public class BinaryFileCollection
{

	/**
	 * Element order is insertion order; getFirstFile returns index 0.
	 */
	private final ArrayList<IBinaryFile>	_collection	= new ArrayList<IBinaryFile>();

	/**
	 * Konstruktor
	 */
	public BinaryFileCollection()
	{
	}

	/**
	 * Dodaje do kolekcji <see cref="IBinaryFile" />
	 * 
	 * @param file
	 *            <see cref="IBinaryFile" />
	 */
	public void add(IBinaryFile file)
	{
		_collection.add(file);
	}

	/**
	 * Pobiera obowiazujaca kolekcja <see cref = "IBinaryFile" />.
	 */
	public ArrayList<IBinaryFile> getCollection()
	{
		// Returns the live list, not a copy.
		return _collection;
	}

	/**
	 * Ustawia nowa kolekcje obowiazujacych <see cref = "IBinaryFile" />, nadpisujac bierzaca.
	 */
	public void setCollection(List<IBinaryFile> value)
	{
		// Clearing first means setCollection(getCollection()) leaves the collection empty; a null
		// value throws NullPointerException.
		_collection.clear();
		_collection.addAll(value);
	}

	/**
	 * Pobiera pierwszy element kolekcji <see cref="BinaryFileCollection"/> lub null, gdy kolekcja jest pusta
	 */
	public IBinaryFile getFirstFile()
	{
		IBinaryFile binaryFile = null;
		if (!_collection.isEmpty())
			binaryFile = _collection.get(0);
		return binaryFile;
	}

	public boolean hasElements()
	{
		return !_collection.isEmpty();
	}
	
	public Iterator<IBinaryFile> iterator() {
		// Iterates the live list; adding during iteration throws ConcurrentModificationException.
		return _collection.iterator();
	}


}
