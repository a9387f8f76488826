/*
 * Creates or reopens the database, appends (id, name) tuples to PEOPLE, then reads them back two
 * ways: by scanning every page, and through the hash index on column 0. main runs these steps in
 * order. printRecords loads one page read-only through the shared pages manager, reads it as a
 * Page sized to PEOPLE's tuple length, prints the matching records and releases the page. The
 * adder is closed, releasing its pages and indexes, before the connection is closed and reopened.
 */
import abd.Factory;
import abd.SGBD;
import abd.phys.DefaultDBTableForAdding;
import abd.phys.InMemoryIndex;
import abd.phys.LoadedPage;
import abd.phys.Page;
import abd.schemas.AttributeType;
import abd.schemas.DBRelation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Appends (id, name) pairs to the table PEOPLE, indexed on id, then prints every record page by
 * page and looks the first id up through the index. Arguments: pairs of an int id and a name.
 */
public class AppendAndLookup {

	public static void main(String[] args) throws Exception {
		// An existing data folder means the database and PEOPLE already exist, so only a fresh
		// database gets the table created.
		if (Files.exists(Paths.get(SGBD.DATA_FOLDER))) {
			SGBD.openConnection();
		} else {
			SGBD.createNewSGBD();
			// Tuples are 4 + 20 = 24 bytes, and column 0 gets an index of type 0.
			SGBD.createTable("PEOPLE", new AttributeType[]{AttributeType.newInteger(4), AttributeType.newCharacter(20)},
					new int[]{0}, new int[]{0});
		}

		DefaultDBTableForAdding table = new DefaultDBTableForAdding("PEOPLE");
		// Arguments are read in pairs, so a trailing unpaired argument is ignored; with three
		// arguments only one tuple is added.
		for (int i = 0; i + 1 < args.length; i += 2) {
			// The buffer starts zeroed, so a name shorter than 20 bytes is padded with zero bytes.
			ByteBuffer tuple = ByteBuffer.allocate(24);
			tuple.putInt(Integer.parseInt(args[i]));
			byte[] name = args[i + 1].getBytes(StandardCharsets.UTF_8);
			tuple.put(name, 0, Math.min(name.length, 20));
			table.addTuple(tuple.array());
		}
		table.close();

		SGBD.closeConnection();
		SGBD.openConnection();

		for (Iterator<DBRelation> it = SGBD.getAllRelations(); it.hasNext(); ) {
			DBRelation rel = it.next();
			// DBRelation has no name accessor, so the relation is cast to SGBD.MyDBRelation to get
			// one.
			System.out.println(rel + " pages: " + SGBD.getNumberOfPages(((SGBD.MyDBRelation) rel).getName()));
		}

		for (int pageNb = 0; pageNb < SGBD.getNumberOfPages("PEOPLE"); pageNb++) {
			printRecords(pageNb, null);
		}

		if (args.length >= 2) {
			int id = Integer.parseInt(args[0]);
			DBRelation rel = SGBD.getRelation("PEOPLE");
			// Column 0 sits at offset 0 with width 4, so a 4-byte buffer holding only the id is
			// enough to hash it. The default hash sums unsigned bytes: id 258 is 0,0,1,2, giving
			// key 3.
			int key = Factory.getHashFunction(rel.getTableDescription().getAttributeType(0).datatype)
					.apply(ByteBuffer.allocate(4).putInt(id).array(), 0, rel.getTableDescription());
			InMemoryIndex index = Factory.getIndexesManager().loadInMemoryIndex("PEOPLE", 0, false);
			System.out.println("Lookup of id " + id + " (key " + key + "):");
			// Different ids can share a key (3 and 258 both give 3), so printRecords filters each
			// listed page by the exact id.
			for (Iterator<Integer> pages = index.pagesIterator(key); pages.hasNext(); ) {
				printRecords(pages.next(), id);
			}
			Factory.getIndexesManager().releaseInMemoryIndex("PEOPLE", 0);
		}

		SGBD.closeConnection();
	}

	/**
	 * Prints the records of one page of PEOPLE, or only those with the given id.
	 */
	private static void printRecords(int pageNb, Integer id) throws Exception {
		// Each load takes a buffer from a fixed pool, so the page is released once it has been
		// read.
		LoadedPage loaded = Factory.getPagesManager().loadPage("PEOPLE", pageNb, false);
		Page page = Factory.newPage(loaded.getByteBuffer(), "PEOPLE");
		for (byte[] record = page.getNextRecord(); record != null; record = page.getNextRecord()) {
			int recordId = ByteBuffer.wrap(record).getInt();
			// A null id prints every record; otherwise id is unboxed and compared with the
			// record's id.
			if (id == null || id == recordId) {
				// trim also strips the zero padding, since it removes characters up to U+0020.
				String name = new String(record, 4, 20, StandardCharsets.UTF_8).trim();
				System.out.println("page " + pageNb + ": " + recordId + " " + name);
			}
		}
		Factory.getPagesManager().releasePage(loaded);
	}
}
