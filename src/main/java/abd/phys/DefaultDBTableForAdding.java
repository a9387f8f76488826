package abd.phys;

import abd.Factory;
import abd.SGBD;

import java.io.IOException;

/**
 * Appends tuples to a relation, filling the last page on disk first and then new pages, and
 * records each tuple's page number in every indexed column.
 */
public class DefaultDBTableForAdding implements DBTableForAdding {

	private LoadedPage loadedPage = null;
	private Page currentPage = null;
	private int currentPageNumber = -1;
	private final int recordSize;
	private final String relationName;
	private final Index[] indexes;

	public DefaultDBTableForAdding(final String relationName) throws IOException {
		this.relationName = relationName;
		this.recordSize = SGBD.getRelation(relationName).getTableDescription().getTupleLength();
		// The last existing page is reopened so that its free slots are used before a new page is
		// started.
		currentPageNumber = SGBD.getNumberOfPages(relationName) - 1;
		if (currentPageNumber == -1) {
			/*
			 * The relation is empty, there is no page on disk. Let's load a new page in memory.
			 */
			currentPageNumber = 0;
			// An empty relation has no page to reopen, so page 0 is created in memory instead.
			loadedPage = Factory.getPagesManager().loadAsNewPage(relationName, currentPageNumber, true);
		} else {
			loadedPage = Factory.getPagesManager().loadPage(relationName, currentPageNumber, true);
		}
		currentPage = Factory.newPage(loadedPage.getByteBuffer(), relationName);

		/* Indexes */
		indexes = new Index[SGBD.getRelation(relationName).getTableDescription().getArity()];
		// Only indexed columns get an entry; the other slots stay null and are skipped in
		// addTuple.
		for (final int colRank : SGBD.getRelation(relationName).getIndexColumnRanks()) {
			indexes[colRank] = Factory.getIndexesManager().loadInMemoryIndex(relationName, colRank, true);
		}
	}

	/**
	 * Adds the tuple to the current page; if the current page is full, it is released and a new page is started.
	 */
	@Override
	public void addTuple(final byte[] tuple) throws IOException {
		boolean added = currentPage.addRecord(tuple);
		// The retry on a fresh page assumes one record always fits on an empty page; its result is
		// not checked.
		if (!added) {
			/* Current page is full, release the loaded page. */
			Factory.getPagesManager().releasePage(loadedPage);
			/* Load another page. */
			currentPageNumber++;
			// The full page is released before the next one is loaded, so this table holds only
			// one loaded page at a time.
			loadedPage = Factory.getPagesManager().loadAsNewPage(relationName, currentPageNumber, true);
			currentPage = Factory.newPage(loadedPage.getByteBuffer(), relationName);
			// initPage zeroes the buffer and sets the record count to 0, since a new page buffer
			// may hold leftover bytes.
			currentPage.initPage();
			added = currentPage.addRecord(tuple);
		}

		/* Put in indexes. */
		for (int colRank = 0; colRank < indexes.length; colRank++) {
			if (indexes[colRank] == null) {
				continue;
			}
			final HashFunction hashFunc = Factory
					.getHashFunction(SGBD.getRelation(relationName).getTableDescription().getAttributeType(colRank).datatype);
			final int key = hashFunc.apply(tuple, colRank, SGBD.getRelation(relationName).getTableDescription());
			// The page number is taken after any page switch, so it names the page the tuple
			// actually went into.
			indexes[colRank].putPageNumberForKey(key, currentPageNumber);
		}
	}

	@Override
	public void close() throws IOException {
		// The current page is released before the indexes so that it is written even when index
		// release throws.
		Factory.getPagesManager().releasePage(loadedPage);

		/* Unload indexes. */
		for (final int colRank : SGBD.getRelation(relationName).getIndexColumnRanks()) {
			Factory.getIndexesManager().releaseInMemoryIndex(relationName, colRank);
		}

		currentPageNumber = -1;
		currentPage = null;
		loadedPage = null;
	}

}
