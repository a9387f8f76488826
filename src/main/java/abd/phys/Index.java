package abd.phys;

import java.util.Iterator;

/**
 * Maps a hash key of a column to the numbers of the pages holding tuples with that key.
 */
public interface Index {

	int getIndexType();

	void putPageNumberForKey(int key, int pageNumber);

	void removePageNumberForKey(int key, int pageNumber);

	Iterator<Integer> pagesIterator(int key);
}
