/*
 * Tests the buffer pool and page layer. A page reaches disk only when released after a
 * write-access load. Read and write loads of the same page conflict as the assertions show. New
 * pages must be requested in order. Failed reads and a full pool are reported as errors. A page
 * holds a fixed number of records, and the default hash sums unsigned bytes. Each test runs on a
 * fresh database with relation P of 100-byte tuples; the shared pages manager is used except where
 * buffers must be counted from empty.
 */
package abd.phys;

import abd.Factory;
import abd.SGBD;
import abd.schemas.AttributeType;
import abd.schemas.Datatype;
import abd.schemas.DefaultTableDescription;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ConcurrentModificationException;

import static org.junit.Assert.*;

public class PagesTest {

	private final SystemLoadedPagesManager pages = Factory.getPagesManager();

	@Before
	public void newSGBD() throws Exception {
		SGBD.destroySGBD();
		SGBD.createNewSGBD();
		SGBD.createTable("P", new AttributeType[]{AttributeType.newCharacter(100)}, new int[0], new int[0]);
	}

	/**
	 * The record is all zeros except its first byte, which marks which record it is.
	 */
	private static byte[] record(int firstByte, int length) {
		byte[] record = new byte[length];
		record[0] = (byte) firstByte;
		return record;
	}

	@Test
	public void onlyAPageReleasedWithWriteAccessIsWritten() throws Exception {
		// Loading page 0 as a new page with write access raises the relation's page count to one
		// once the page is released.
		LoadedPage loaded = pages.loadAsNewPage("P", 0, true);
		assertTrue(Factory.newPage(loaded.getByteBuffer(), "P").addRecord(record(42, 100)));
		pages.releasePage(loaded);
		assertEquals(1, SGBD.getNumberOfPages("P"));
		// Page 0 of P is stored in the file DATA0 in P's table folder.
		byte[] onDisk = Files.readAllBytes(SGBD.getTableFolder("P").resolve("DATA0"));
		assertEquals(42, onDisk[0]);
		// With a single record added, the last byte of the written page reads 1.
		assertEquals(1, onDisk[SGBD.PAGE_SIZE - 1]);

		loaded = pages.loadPage("P", 0, false);
		// This record is added through a read-only load, so it is never written; afterwards the
		// released handle refuses getByteBuffer.
		Factory.newPage(loaded.getByteBuffer(), "P").addRecord(record(43, 100));
		pages.releasePage(loaded);
		assertThrows(IllegalStateException.class, loaded::getByteBuffer);

		loaded = pages.loadPage("P", 0, false);
		Page page = Factory.newPage(loaded.getByteBuffer(), "P");
		assertEquals(42, page.getNextRecord()[0]);
		// Only the record with marker 42 is on disk.
		assertNull(page.getNextRecord());
		pages.releasePage(loaded);
	}

	@Test
	public void poolRefusals() throws Exception {
		LoadedPage writer = pages.loadAsNewPage("P", 0, true);
		// While a page is held for writing, loading it for reading is refused.
		assertThrows(ConcurrentModificationException.class, () -> pages.loadPage("P", 0, false));
		pages.releasePage(writer);

		// Releasing a read-only copy keeps the writer of the same page.
		LoadedPage reader = pages.loadPage("P", 0, false);
		// A writer may join an existing reader, but once it holds the page a second writer is
		// refused.
		LoadedPage secondWriter = pages.loadPage("P", 0, true);
		pages.releasePage(reader);
		assertThrows(ConcurrentModificationException.class, () -> pages.loadPage("P", 0, true));
		pages.releasePage(secondWriter);

		// With one page, number 1 is refused without write access and number 2 is refused even
		// with it; neither call changes the count.
		assertThrows(IllegalArgumentException.class, () -> pages.loadAsNewPage("P", 1, false));
		assertThrows(IllegalArgumentException.class, () -> pages.loadAsNewPage("P", 2, true));
		assertEquals(1, SGBD.getNumberOfPages("P"));

		DefaultSystemLoadedPagesManager fresh = new DefaultSystemLoadedPagesManager();
		// A failed read gives its buffer back and leaves no entry for the page.
		assertThrows(NoSuchFileException.class, () -> fresh.loadPage("P", 1, false));
		assertThrows(NoSuchFileException.class, () -> fresh.loadPage("P", 1, false));
		// Loads are never released and each one takes its own buffer, even for the same page, so
		// the pool is full after TOTAL_NB_PAGES loads.
		for (int i = 0; i < SGBD.TOTAL_NB_PAGES; i++) {
			fresh.loadPage("P", 0, false);
		}
		assertThrows(NoFreeMemoryException.class, () -> fresh.loadPage("P", 0, false));
	}

	@Test
	public void fullPageRefusesARecord() {
		// With 500-byte records the page has three slots.
		Page page = new DefaultPageSequentialAccess(ByteBuffer.allocate(SGBD.PAGE_SIZE), 500);
		page.initPage();
		for (int i = 0; i < 3; i++) {
			assertEquals(3 - i, page.getNbFreeSlots());
			assertTrue(page.addRecord(record(i, 500)));
		}
		assertEquals(0, page.getNbFreeSlots());
		// A full page reports the refusal by returning false rather than throwing.
		assertFalse(page.addRecord(record(3, 500)));

		// The position is reset so that reading starts from the first record after the additions.
		page.resetPosition();
		for (int i = 0; i < 3; i++) {
			assertEquals(i, page.getNextRecord()[0]);
		}
		assertNull(page.getNextRecord());
	}

	@Test
	public void columnHashIsTheSumOfItsUnsignedBytes() {
		DefaultTableDescription desc = new DefaultTableDescription("H",
				new AttributeType[]{AttributeType.newInteger(4), AttributeType.newCharacter(3)});
		byte[] tuple = {9, 9, 9, 9, 1, 2, (byte) 255};
		// Column 1 begins at offset 4, so the 9s of column 0 are skipped; its bytes 1, 2 and 255,
		// read unsigned, sum to 258.
		assertEquals(258, Factory.getHashFunction(Datatype.CHARACTER).apply(tuple, 1, desc));
	}
}
