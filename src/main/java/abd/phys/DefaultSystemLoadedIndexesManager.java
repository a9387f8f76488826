package abd.phys;

import abd.Factory;
import abd.SGBD;
import abd.schemas.DBRelation;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares loaded in-memory indexes by reference count and writes an index back when its last user
 * releases it, if it was opened for writing.
 */
public class DefaultSystemLoadedIndexesManager implements SystemLoadedIndexesManager {

	private Map<IndexId, InMemoryIndex> theIndexes = new HashMap<IndexId, InMemoryIndex>();
	/** Are the indexes opened in write access ? */
	private Map<IndexId, Boolean> writeAccessStatus = new HashMap<IndexId, Boolean>();
	private Map<IndexId, Integer> numberUsages = new HashMap<IndexId, Integer>();
	/** Number of pages currently used by indexes */
	private int nbPagesUsed = 0;

	public DefaultSystemLoadedIndexesManager() {
	}

	@Override
	public InMemoryIndex loadInMemoryIndex(String relationName, int indexColumnRank, boolean writeAccess)
			throws IOException {
		DBRelation rel = SGBD.getRelation(relationName);
		if (rel.getIndexType(indexColumnRank) != 0) {
			throw new IllegalArgumentException("Wrong index type. In memory index expected");
		}
		IndexId idxid = new IndexId(relationName, indexColumnRank);

		// Any load is refused while a writer holds the index, including further read-only loads.
		if (isConcurrentWriteAccess(idxid)) {
			throw new ConcurrentModificationException("Attempt for a concurrent write access on index "
					+ idxid);
		}
		InMemoryIndex index = theIndexes.get(idxid); // may be null

		// If the index is already there, then increments the number of usages
		// and return the index
		if (index != null) {
			// A reuse for writing sets the write flag, so the index is written on its last release.
			if (writeAccess) {
				writeAccessStatus.put(idxid, true);
			}
			addAnotherUsage(idxid);
			return index;
		}

		index = (InMemoryIndex) Factory.newIndex(relationName, indexColumnRank);
		index.loadFromFile(SGBD.getIndexFileName(relationName, indexColumnRank));

		System.out.println("Loading " + idxid);

		// If the index is not already there, then we put it
		theIndexes.put(idxid, index);
		writeAccessStatus.put(idxid, writeAccess);
		numberUsages.put(idxid, 1);

		return index;
	}

	@Override
	public void releaseInMemoryIndex(final String relationName, final int indexColumnRank) throws IOException {
		IndexId idxid = new IndexId(relationName, indexColumnRank);
		// Releasing an index that is not loaded does nothing, so a repeated release is harmless.
		if (!isUsed(idxid)) {
			return;
		}
		removeOneUsage(idxid);
		if (numberUsages.get(idxid) == 0) {
			// Write if only there is write access enabled
			if (writeAccessStatus.get(idxid)) {
				InMemoryIndex index = theIndexes.get(idxid);
				index.writeToFile(SGBD.getIndexFileName(relationName, indexColumnRank));
				System.out.println("Writing " + idxid);
			}
			// The index's pages are given back to the index memory.
			nbPagesUsed -= theIndexes.get(idxid).memoryUsageNbPages();
			numberUsages.remove(idxid);
			theIndexes.remove(idxid);
			writeAccessStatus.remove(idxid);
		}
	}

	/**
	 * Tells if the given index is being used in the memory.
	 */
	private boolean isUsed(final IndexId idxid) {
		return numberUsages.containsKey(idxid);
	}

	/**
	 * Tells if the given index is already loaded with write access.
	 */
	private boolean isConcurrentWriteAccess(final IndexId idxid) {
		Boolean isWriteAccess = writeAccessStatus.get(idxid);
		if (isWriteAccess == null || !isWriteAccess) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public byte[] getFreePage() {
		// Memory full, exception
		if (nbPagesUsed + 1 > SGBD.TOTAL_NB_INDEX_PAGES) {
			throw new NoFreeMemoryException();
		}
		// Reserve one more page
		nbPagesUsed++;
		return null;
	}

	private void addAnotherUsage(final IndexId idxid) {
		numberUsages.put(idxid, numberUsages.get(idxid) + 1);
	}

	private void removeOneUsage(final IndexId idxid) {
		numberUsages.put(idxid, numberUsages.get(idxid) - 1);
	}

	private class IndexId {

		final String relName;
		final int colRank;

		public IndexId(String relName, int colRank) {
			if (relName == null || colRank < 0) {
				throw new IllegalArgumentException();
			}
			this.relName = relName;
			this.colRank = colRank;
		}

		@Override
		public String toString() {
			return String.format("Index %s[%d]", relName, colRank);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer manager instance is part of equality, so ids from different managers never
			// match.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + colRank;
			result = prime * result + relName.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IndexId other = (IndexId) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (colRank != other.colRank)
				return false;
			if (!relName.equals(other.relName))
				return false;
			return true;
		}

		private DefaultSystemLoadedIndexesManager getOuterType() {
			return DefaultSystemLoadedIndexesManager.this;
		}

	}
}
