package abd;

import abd.phys.DefaultInMemoryIndex;
import abd.phys.DefaultPageSequentialAccess;
import abd.phys.DefaultSystemLoadedIndexesManager;
import abd.phys.DefaultSystemLoadedPagesManager;
import abd.phys.HashFunction;
import abd.phys.Index;
import abd.phys.MyHashFunctions;
import abd.phys.Page;
import abd.phys.SystemLoadedIndexesManager;
import abd.phys.SystemLoadedPagesManager;
import abd.schemas.Datatype;

import java.nio.ByteBuffer;

/**
 * Joins the storage classes: one pages manager and one indexes manager for the whole process, and
 * the page, hash function and index implementations.
 */
public class Factory {

	private static final SystemLoadedPagesManager pagesManager = new DefaultSystemLoadedPagesManager();

	private static final SystemLoadedIndexesManager indexesManager = new DefaultSystemLoadedIndexesManager();

	private Factory() {
	}

	public static SystemLoadedPagesManager getPagesManager() {
		return pagesManager;
	}

	public static SystemLoadedIndexesManager getIndexesManager() {
		return indexesManager;
	}

	/**
	 * @return a page over that buffer, with the relation's tuple length as record size
	 */
	public static Page newPage(ByteBuffer buffer, String relationName) {
		return new DefaultPageSequentialAccess(buffer,
				SGBD.getRelation(relationName).getTableDescription().getTupleLength());
	}

	public static HashFunction getHashFunction(Datatype datatype) {
		return MyHashFunctions.getDefaultHashFunction();
	}

	/**
	 * @return an empty index; the in-memory index, of type 0, is the only type there is
	 */
	public static Index newIndex(String relationName, int columnRank) {
		return new DefaultInMemoryIndex();
	}
}
