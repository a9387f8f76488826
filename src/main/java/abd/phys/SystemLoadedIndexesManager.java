package abd.phys;

import java.io.IOException;

/**
 * Loads the in-memory indexes and counts the index pages they hold.
 */
public interface SystemLoadedIndexesManager {

	InMemoryIndex loadInMemoryIndex(String relationName, int indexColumnRank, boolean writeAccess)
			throws IOException;

	void releaseInMemoryIndex(String relationName, int indexColumnRank) throws IOException;

	/**
	 * Reserves one index page.
	 *
	 * @throws NoFreeMemoryException when every index page is taken
	 */
	byte[] getFreePage();
}
