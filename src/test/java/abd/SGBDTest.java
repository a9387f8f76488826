/*
 * Tests the schema side of SGBD. Creating a table registers its relation, folder and index files,
 * and bad calls are refused without leaving anything behind. The relations, index settings and
 * page counts survive a close and reopen, and destroySGBD removes them. The @Before method
 * destroys and recreates the database, so each test starts with no tables.
 */
package abd;

import abd.schemas.AttributeType;
import abd.schemas.DBRelation;
import abd.schemas.TableDescription;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.*;

public class SGBDTest {

	@Before
	public void newSGBD() throws Exception {
		// Destroying first lets createNewSGBD succeed even if an earlier run left a data folder,
		// which it would otherwise refuse, as the later assertion shows.
		SGBD.destroySGBD();
		SGBD.createNewSGBD();
	}

	@Test
	public void createTableRegistersTheRelationAndItsFiles() throws Exception {
		AttributeType[] attributes = {AttributeType.newInteger(4), AttributeType.newCharacter(10), AttributeType.newVarchar(5)};
		SGBD.createTable("T", attributes, new int[]{0, 2}, new int[]{0, 0});

		DBRelation rel = SGBD.getRelation("T");
		assertNotNull(rel);
		Iterator<DBRelation> all = SGBD.getAllRelations();
		assertSame(rel, all.next());
		assertFalse(all.hasNext());
		// The widths are 4 + 10 + 5 = 19 bytes, and column 2 begins after 4 + 10 = 14 bytes.
		assertEquals(19, rel.getTableDescription().getTupleLength());
		assertEquals(14, rel.getTableDescription().getColumnOffset(2));
		assertTrue(Files.isDirectory(SGBD.getTableFolder("T")));
		assertTrue(Files.exists(SGBD.getIndexFileName("T", 0)));
		// Only the ranks listed as indexed (0 and 2) get an index file.
		assertFalse(Files.exists(SGBD.getIndexFileName("T", 1)));
		assertTrue(Files.exists(SGBD.getIndexFileName("T", 2)));
		assertEquals(0, SGBD.getNumberOfPages("T"));

		assertThrows(RuntimeException.class, SGBD::createNewSGBD);
		// A second table with an existing name is refused.
		assertThrows(RuntimeException.class, () -> SGBD.createTable("T", attributes, new int[0], new int[0]));
		// The index ranks and types arrays differ in length, and the refusal leaves neither a
		// relation nor a table folder.
		assertThrows(IllegalArgumentException.class, () -> SGBD.createTable("U", attributes, new int[]{0}, new int[0]));
		assertNull(SGBD.getRelation("U"));
		assertFalse(Files.exists(SGBD.getTableFolder("U")));
	}

	@Test
	public void schemaSurvivesCloseAndOpen() throws Exception {
		AttributeType[] attributes = {AttributeType.newDecimal(10, 2), AttributeType.newBoolean(),
				AttributeType.newCharacter(3), AttributeType.newInteger(8), AttributeType.newTimestamp(),
				AttributeType.newVarchar(30)};
		SGBD.createTable("ALL", attributes, new int[]{1, 3}, new int[]{0, 2});
		SGBD.createTable("B", new AttributeType[]{AttributeType.newInteger(4)}, new int[0], new int[0]);
		SGBD.setNumberOfPages("ALL", 3);

		SGBD.closeConnection();
		// Closing the connection drops the relations from memory until the schema is opened again.
		assertNull(SGBD.getRelation("ALL"));
		SGBD.openConnection();

		DBRelation rel = SGBD.getRelation("ALL");
		TableDescription desc = rel.getTableDescription();
		assertEquals(Arrays.toString(attributes), desc.toString());
		assertEquals(10, desc.getAttributeType(0).getPrecision());
		assertEquals(2, desc.getAttributeType(0).getScale());
		// DECIMAL(10,2) takes precision + 2 = 12 bytes; together with the widths of the other
		// columns the total is 62.
		assertEquals(12 + 1 + 3 + 8 + 8 + 30, desc.getTupleLength());
		assertArrayEquals(new int[]{1, 3}, rel.getIndexColumnRanks());
		assertEquals(0, rel.getIndexType(1));
		// Index types are stored per column, so column 3 keeps type 2 across the reopen.
		assertEquals(2, rel.getIndexType(3));
		assertEquals(3, SGBD.getNumberOfPages("ALL"));
		assertEquals(0, SGBD.getRelation("B").getIndexColumnRanks().length);
		assertEquals(0, SGBD.getNumberOfPages("B"));

		// A session that did not open the stored schema saves a shorter one over it.
		SGBD.closeConnection();
		SGBD.createTable("C", new AttributeType[]{AttributeType.newInteger(4)}, new int[0], new int[0]);
		SGBD.closeConnection();
		SGBD.openConnection();
		assertNotNull(SGBD.getRelation("C"));
		// After the reopen only C is listed, because the save from that session replaced the
		// earlier schema.
		assertNull(SGBD.getRelation("ALL"));

		SGBD.destroySGBD();
		// destroySGBD deletes the whole data folder and also clears the relations held in memory.
		assertFalse(Files.exists(Paths.get(SGBD.DATA_FOLDER)));
		assertNull(SGBD.getRelation("ALL"));
	}
}
