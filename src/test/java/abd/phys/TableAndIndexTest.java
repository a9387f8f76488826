/*
 * Tests DefaultDBTableForAdding and the indexes manager together. Tuples fill pages in order, and
 * each tuple's page is recorded in the column-0 index under its hash key. A loaded index is shared
 * among readers, and it is written back only when it was loaded for writing. readIds scans the
 * pages through the pages manager, and pagesOf asks the index which pages hold an id. Each test
 * starts on a fresh database whose relation T has 500-byte tuples indexed on column 0 with type 0.
 */
package abd.phys;

import abd.Factory;
import abd.SGBD;
import abd.schemas.AttributeType;
import abd.schemas.TableDescription;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import static org.junit.Assert.*;

public class TableAndIndexTest {

	private final SystemLoadedIndexesManager indexes = Factory.getIndexesManager();

	@Before
	public void newSGBD() throws Exception {
		SGBD.destroySGBD();
		SGBD.createNewSGBD();
		// 500-byte tuples: three to a page.
		SGBD.createTable("T", new AttributeType[]{AttributeType.newInteger(4), AttributeType.newCharacter(496)},
				new int[]{0}, new int[]{0});
	}

	/**
	 * The id fills the first 4 bytes, big-endian, and the rest stays zero.
	 */
	private static byte[] tuple(int id, int length) {
		return ByteBuffer.allocate(length).putInt(id).array();
	}

	/**
	 * @return the first int of every record, page by page
	 */
	private static List<Integer> readIds(String relationName) throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (int pageNb = 0; pageNb < SGBD.getNumberOfPages(relationName); pageNb++) {
			// Each page is loaded read-only and released before the next one, so a scan holds one
			// buffer at a time.
			LoadedPage loaded = Factory.getPagesManager().loadPage(relationName, pageNb, false);
			Page page = Factory.newPage(loaded.getByteBuffer(), relationName);
			for (byte[] record = page.getNextRecord(); record != null; record = page.getNextRecord()) {
				ids.add(ByteBuffer.wrap(record).getInt());
			}
			Factory.getPagesManager().releasePage(loaded);
		}
		return ids;
	}

	private static List<Integer> pagesOf(InMemoryIndex index, int id) {
		TableDescription desc = SGBD.getRelation("T").getTableDescription();
		List<Integer> pages = new ArrayList<>();
		// The key is the sum of the id's unsigned bytes; for ids under 256 that is the id itself
		// (id 7 gives 0+0+0+7 = 7), so no two tested ids share a key.
		int key = Factory.getHashFunction(desc.getAttributeType(0).datatype).apply(tuple(id, 500), 0, desc);
		index.pagesIterator(key).forEachRemaining(pages::add);
		return pages;
	}

	@Test
	public void tuplesFillPagesInOrderAndReadBack() throws Exception {
		DBTableForAdding table = new DefaultDBTableForAdding("T");
		for (int id = 0; id < 7; id++) {
			table.addTuple(tuple(id, 500));
		}
		table.close();
		// At three tuples per page, 7 tuples fill pages 0 and 1 and put one tuple on page 2.
		assertEquals(3, SGBD.getNumberOfPages("T"));

		// An adder that shares an index opened read-only still gets its entries written.
		indexes.loadInMemoryIndex("T", 0, false);
		table = new DefaultDBTableForAdding("T");
		// The new adder goes on filling the last page, so page 2 now holds two tuples and the
		// count stays 3.
		table.addTuple(tuple(7, 500));
		table.close();
		indexes.releaseInMemoryIndex("T", 0);
		assertEquals(3, SGBD.getNumberOfPages("T"));
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), readIds("T"));

		InMemoryIndex index = indexes.loadInMemoryIndex("T", 0, false);
		for (int id = 0; id < 8; id++) {
			// Id n is on page n / 3; for example id 7 is on page 2.
			assertEquals(List.of(id / 3), pagesOf(index, id));
		}
		indexes.releaseInMemoryIndex("T", 0);
	}

	@Test
	public void indexIsSharedAndWrittenOnlyWhenOpenedForWriting() throws Exception {
		InMemoryIndex writer = indexes.loadInMemoryIndex("T", 0, true);
		writer.putPageNumberForKey(1, 4);
		// While the index is held for writing, loading it read-only is refused.
		assertThrows(ConcurrentModificationException.class, () -> indexes.loadInMemoryIndex("T", 0, false));
		// Removing a key's page number is unsupported.
		assertThrows(UnsupportedOperationException.class, () -> writer.removePageNumberForKey(1, 4));
		indexes.releaseInMemoryIndex("T", 0);

		InMemoryIndex reader = indexes.loadInMemoryIndex("T", 0, false);
		// A second read-only load returns the same object; it now has two loads, and the two
		// releases below bring it back to none.
		assertSame(reader, indexes.loadInMemoryIndex("T", 0, false));
		// The entry the writer added was written back when the writer released the index.
		assertEquals(List.of(4), pagesOf(reader, 1));
		// This change goes into an index loaded read-only, so it is never written; the fresh load
		// below lacks key 2.
		reader.putPageNumberForKey(2, 5);
		indexes.releaseInMemoryIndex("T", 0);
		assertSame(reader, indexes.loadInMemoryIndex("T", 0, false));
		indexes.releaseInMemoryIndex("T", 0);
		indexes.releaseInMemoryIndex("T", 0);

		reader = indexes.loadInMemoryIndex("T", 0, false);
		// Once every load has been released, the next load gives a new object read from the file.
		assertNotSame(writer, reader);
		assertFalse(reader.pagesIterator(2).hasNext());
		indexes.releaseInMemoryIndex("T", 0);

		SGBD.createTable("X", new AttributeType[]{AttributeType.newInteger(4)}, new int[]{0}, new int[]{1});
		// Index type 1 is refused when the index is loaded.
		assertThrows(IllegalArgumentException.class, () -> indexes.loadInMemoryIndex("X", 0, false));
	}

	@Test
	public void smallTuplesStartANewPageAfter255Records() throws Exception {
		SGBD.createTable("S", new AttributeType[]{AttributeType.newInteger(4)}, new int[0], new int[0]);
		DBTableForAdding table = new DefaultDBTableForAdding("S");
		List<Integer> expected = new ArrayList<>();
		for (int id = 0; id < 300; id++) {
			table.addTuple(tuple(id, 4));
			expected.add(id);
		}
		table.close();
		// 300 four-byte tuples take two pages, so the first page closes after 255 records and the
		// second holds 45.
		assertEquals(2, SGBD.getNumberOfPages("S"));
		assertEquals(expected, readIds("S"));
	}

	@Test
	public void releasedIndexesGiveTheirPagesBack() throws Exception {
		// Each of the 150 adders is closed before the next opens, so the index is loaded and
		// released once per round.
		for (int id = 0; id < 150; id++) {
			DBTableForAdding table = new DefaultDBTableForAdding("T");
			table.addTuple(tuple(id, 500));
			table.close();
		}
		InMemoryIndex index = indexes.loadInMemoryIndex("T", 0, false);
		// 150 tuples at three per page fill pages 0 to 49, and id 149 sits on page 149 / 3 = 49.
		assertEquals(List.of(149 / 3), pagesOf(index, 149));
		indexes.releaseInMemoryIndex("T", 0);
	}
}
