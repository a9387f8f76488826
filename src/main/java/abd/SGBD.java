/*
 * Keeps the database schema, meaning the relations, their column types, their index columns and
 * page counts, in one process-wide instance, and stores it in a binary SCHEMA file inside a folder
 * under the system temp directory. All public static methods work on the single private instance,
 * so every caller sees the same maps. The expected lifecycle is createNewSGBD once, then
 * createTable calls, then closeConnection to write the schema, and openConnection to read it back
 * in a later session. destroySGBD deletes the whole folder.
 */
package abd;

import abd.schemas.AttributeType;
import abd.schemas.DBRelation;
import abd.schemas.Datatype;
import abd.schemas.DefaultTableDescription;
import abd.schemas.TableDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class SGBD {

	public static final boolean LOGGING = true;

	/**
	 * Size of a page in Bytes. Must be an integer smaller than 2G *
	 */
	public static final int PAGE_SIZE = 512 * 3;
	/**
	 * size, in pages, of the data buffer
	 */
	public static final int TOTAL_NB_PAGES = 100;
	/**
	 * size, in pages, of the index buffer
	 */
	public static final int TOTAL_NB_INDEX_PAGES = 100;

	/**
	 * Initialise the location of the data folder
	 */
	public static final String DATA_FOLDER = System.getProperty("java.io.tmpdir") + "/ABD" ;

	/**
	 * Starts empty and is rewritten on each closeConnection with the records laid out in
	 * writeSchema.
	 */
	private static final Path SCHEMA_FILE = Paths.get(DATA_FOLDER + "/SCHEMA");

	/**
	 * The column rank is appended to this prefix, so index files are named like INDEX2.
	 */
	private static final String INDEX_FILE_NAME_PREFIX = "INDEX";

	/**
	 * The private constructor below makes this the only instance, and every static method goes
	 * through it.
	 */
	private static final SGBD theSGBD = new SGBD();

	private SGBD() {
	}

	/**
	 * Keyed by relation name. It is emptied by closeConnection and destroySGBD and refilled by
	 * loadSchema.
	 */
	private final Map<String, DBRelation> theRelations = new HashMap<>();

	/**
	 * Page count per relation name, stored in the schema file. createTable sets it to 0, and
	 * closeConnection does not clear it.
	 */
	private final Map<String, Integer> numberOfPages = new HashMap<>();

	/**
	 * Destroys the SGBD. All the files are removed and the relations forgotten.
	 *
	 * @throws IOException
	 */
	public static void destroySGBD() throws IOException {

		// DATA_FOLDER is built from java.io.tmpdir, so it passes the tmpdir guard in
		// recursiveRemoveFolder.
		recursiveRemoveFolder(Paths.get(DATA_FOLDER));

		theSGBD.theRelations.clear();

	}

	/**
	 * Creates a new SGBD
	 *
	 * @throws IOException
	 */
	public static void createNewSGBD() throws IOException {

		// Creating the folder twice is refused, because the old folder would still hold the schema
		// and table folders.
		if (Files.exists(Paths.get(DATA_FOLDER)))
			throw new RuntimeException("Data folder already exists. Destroy SGBD first.");

		Files.createDirectory(Paths.get(DATA_FOLDER));
		// The empty SCHEMA file lets a later openConnection load zero relations instead of failing
		// to open a missing file.
		Files.createFile(SCHEMA_FILE);

	}

	/**
	 * Closes a connection. Should be called whenever the SGBD is not anymore used.
	 *
	 * @throws IOException If something goes wrong with the file system
	 */
	public static void closeConnection() throws IOException {
		// The schema must be written before clearing, because writeSchema iterates theRelations.
		// In the other order, an empty schema would be saved.
		theSGBD.writeSchema();
		theSGBD.theRelations.clear();

	}

	/**
	 * Opens a connection. Should be called when the SGBD is used again, after a
	 * closeConnection.
	 *
	 * @throws IOException
	 */
	public static void openConnection() throws IOException {
		// Entries read from the file are added to theRelations, and a name that is already present
		// is replaced.
		theSGBD.loadSchema();
	}

	/**
	 * Retrieve a relation, given by its name.
	 *
	 * @param relationName The name of the relation
	 * @return The relation
	 */
	public static DBRelation getRelation(String relationName) {
		// Returns null when no relation has this name.
		return theSGBD.theRelations.get(relationName);
	}

	/**
	 * Get the relations. The order isn't specified.
	 *
	 * @return an iterator over all the relations
	 */
	public static Iterator<DBRelation> getAllRelations() {
		// Copying the values into a new set gives an iterator that is separate from the map, so
		// later changes to theRelations do not disturb it.
		return new HashSet<>(theSGBD.theRelations.values()).iterator();
	}

	/**
	 * Creates a new relation, persistent across sessions.
	 *
	 * @param relationName            the name of the new relation
	 * @param attributes              the attributes of the new relation
	 * @param indexColumns            the colmuns to index
	 * @param indexTypeOnIndexColumns the index type for each retained index
	 * @throws IOException            If something goes wrong with the file system
	 */
	public static void createTable(String relationName, AttributeType[] attributes, int[] indexColumns,
								   int[] indexTypeOnIndexColumns) throws IOException {
		if (theSGBD.theRelations.containsKey(relationName))
			throw new RuntimeException("A table with name " + relationName + " already exists");

		TableDescription tdesc = new DefaultTableDescription(relationName, attributes);
		// The constructor throws if indexColumns and indexTypeOnIndexColumns differ in length, and
		// that happens before anything is created on disk.
		DBRelation rel = theSGBD.new MyDBRelation(relationName, tdesc, indexColumns, indexTypeOnIndexColumns);

		Path folder = getTableFolder(relationName);
		if (Files.exists(folder))
			throw new IllegalStateException("The folder exists for a non existing table: " + folder);

		// Registration happens only after the folder exists. If creating an index file fails
		// below, the relation and its page count stay registered.
		Files.createDirectory(folder);

		theSGBD.theRelations.put(relationName, rel);

		theSGBD.numberOfPages.put(relationName, 0);

		for (int idxCol : indexColumns) {
			// Creates one empty file per indexed column. For example, rank 2 of table T gives
			// DATA_FOLDER/T/INDEX2.
			Files.createFile(getIndexFileName(relationName, idxCol));
		}

	}

	public static Path getTableFolder(String relationName) {
		return Paths.get(DATA_FOLDER + "/" + relationName);
	}

	public static Path getIndexFileName(String relationName, int indexColumnRank) {
		return Paths.get(getTableFolder(relationName) + "/" + INDEX_FILE_NAME_PREFIX + indexColumnRank);
	}

	public static int getNumberOfPages(String relationName) {
		// Unboxing the missing value throws NullPointerException for a relation name with no
		// entry.
		return theSGBD.numberOfPages.get(relationName);
	}

	public static void setNumberOfPages(String relationName, int nb) {
		// Only names that are already known can be updated, so new entries come only from
		// createTable or loadSchema.
		if (!theSGBD.numberOfPages.containsKey(relationName))
			throw new NullPointerException();
		theSGBD.numberOfPages.put(relationName, nb);
	}

	public class MyDBRelation implements DBRelation {

		private final String name;

		private final TableDescription tableDescription;

		private final int[] indexColumnRanks;
		/**
		 * Sized by arity and indexed by column rank, with null for columns that have no index.
		 */
		private final Integer[] indexTypes;

		/**
		 * The index types are stored by column rank; columns without an index have
		 * no type.
		 *
		 * @param name
		 * @param tableDescription
		 * @param indexColumnRanks
		 * @param indexTypes
		 */
		public MyDBRelation(String name, TableDescription tableDescription, int[] indexColumnRanks, int[] indexTypes) {
			super();
			if (indexColumnRanks.length != indexTypes.length)
				throw new IllegalArgumentException("Mismatch between the number of index columns and the index types.");
			this.name = name;
			this.tableDescription = tableDescription;
			this.indexColumnRanks = indexColumnRanks;
			// Each index rank must lie in 0..arity-1, or the assignment below throws
			// ArrayIndexOutOfBoundsException.
			this.indexTypes = new Integer[tableDescription.getArity()];
			for (int i = 0; i < indexColumnRanks.length; i++) {
				// For example, arity 4 with ranks {1,3} and types {0,2} gives [null,0,null,2].
				this.indexTypes[indexColumnRanks[i]] = indexTypes[i];
			}
		}

		public String getName() {
			return name;
		}

		@Override
		public TableDescription getTableDescription() {
			return tableDescription;
		}

		@Override
		public int[] getIndexColumnRanks() {
			// Returns a copy, so callers cannot change the stored ranks through it.
			return Arrays.copyOf(indexColumnRanks, indexColumnRanks.length);
		}

		@Override
		public String toString() {
			return name + tableDescription.toString() + Arrays.toString(indexColumnRanks);
		}

		@Override
		public int getIndexType(int columnRank) {
			// Unboxing throws NullPointerException for a column that has no index.
			return indexTypes[columnRank];
		}
	}

	/**
	 * Loads the schema of the DBMS to memory
	 *
	 * @throws IOException If something goes wrong with the file system
	 */
	private void loadSchema() throws IOException {
		ByteBuffer buffer;

		try (FileChannel fc = FileChannel.open(SCHEMA_FILE, StandardOpenOption.READ)) {
			// ByteBuffer.allocate takes an int, so larger files cannot be held in one buffer.
			if (fc.size() > Integer.MAX_VALUE)
				throw new RuntimeException("File is too big to be read. Aborting");
			buffer = ByteBuffer.allocate((int) fc.size());
			fc.read(buffer);
		}
		// After the read the position is at the end. Rewinding returns it to 0 so parsing starts
		// at the first record.
		buffer.rewind();
		// Each record holds: int name length, name bytes, int page count, int arity, then a
		// (length, datatype) int pair for each column, then int index count and a (rank, type) int
		// pair for each index. A truncated file makes getInt throw BufferUnderflowException.
		while (buffer.hasRemaining()) {

			// Constructing name of the relation
			int nameLength = buffer.getInt();
			byte[] nameBytes = new byte[nameLength];
			buffer.get(nameBytes);
			// Decodes with the platform default charset, matching the getBytes calls in
			// writeSchema.
			String name = new String(nameBytes);

			int nbPages = buffer.getInt();
			numberOfPages.put(name, nbPages);

			// Constructing table description
			int nbColumns = buffer.getInt();
			AttributeType[] attributes = new AttributeType[nbColumns];
			for (int i = 0; i < nbColumns; i++) {
				int length = buffer.getInt();
				int datatype = buffer.getInt();
				attributes[i] = getAttributeType(length, datatype);
			}
			TableDescription tableDescription = new DefaultTableDescription(name, attributes);

			// get indexes
			int nbIndexes = buffer.getInt();
			int[] indexes = new int[nbIndexes];
			int[] indexTypes = new int[nbIndexes];
			for (int i = 0; i < nbIndexes; i++) {
				indexes[i] = buffer.getInt();
				indexTypes[i] = buffer.getInt();
			}

			theRelations.put(name, new MyDBRelation(name, tableDescription, indexes, indexTypes));
		}
	}

	/**
	 * writes the schema of the DBMS to disk
	 *
	 * @throws IOException If something goes wrong with the file system
	 */
	private void writeSchema() throws IOException {
		// Two passes are used: the first computes the exact byte count and the second fills the
		// buffer. If the two disagree, putInt throws BufferOverflowException.
		int fileSize = 0;

		for (Map.Entry<String, DBRelation> entry : theSGBD.theRelations.entrySet()) {
			DBRelation rel = entry.getValue();

			fileSize += 4; // 4 bytes for the length of the table name
			fileSize += entry.getKey().getBytes().length;
			fileSize += 4; // The number of pages in the relation
			fileSize += 4; // The arity of the table
			fileSize += 8 * rel.getTableDescription().getArity();// and the actual attributes (4 + 4)
			fileSize += 4; // the number of indexes
			// For example, name "T", arity 2 and one index give 4+1+4+4+16+4+8 = 41 bytes.
			fileSize += rel.getIndexColumnRanks().length * 8; // and the actual indexes (4 + 4)
		}

		ByteBuffer buffer = ByteBuffer.allocate(fileSize);

		for (Map.Entry<String, DBRelation> entry : theSGBD.theRelations.entrySet()) {
			DBRelation rel = entry.getValue();

			buffer.putInt(entry.getKey().getBytes().length);
			buffer.put(entry.getKey().getBytes());

			// Every relation needs a numberOfPages entry, or unboxing throws NullPointerException.
			buffer.putInt(numberOfPages.get(entry.getKey()));
			buffer.putInt(rel.getTableDescription().getArity());
			for (int i = 0; i < rel.getTableDescription().getArity(); i++) {
				AttributeType at = rel.getTableDescription().getAttributeType(i);
				int[] lengthAndDatatype = getLengthAndDatatype(at);
				buffer.putInt(lengthAndDatatype[0]);
				buffer.putInt(lengthAndDatatype[1]);
			}

			int[] indexColumnRanks = rel.getIndexColumnRanks();
			buffer.putInt(indexColumnRanks.length);
			for (int i = 0; i < indexColumnRanks.length; i++) {
				buffer.putInt(indexColumnRanks[i]);
				// Index types are written by rank, in the same order loadSchema reads them back.
				buffer.putInt(rel.getIndexType(indexColumnRanks[i]));
			}
		}

		// Opens the existing file created by createNewSGBD, empties it and writes from the start.
		try (FileChannel fc = FileChannel.open(SCHEMA_FILE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {
			buffer.rewind();
			fc.write(buffer);
		}

	}

	/**
	 * Encodes an attribute as two ints. DECIMAL packs precision*1000+scale, so precision 10 with
	 * scale 2 gives 10002. getAttributeType splits that back with /1000 and %1000, which holds
	 * only while the scale is below 1000.
	 */
	private int[] getLengthAndDatatype(AttributeType at) {
		int length;
		if (at.datatype == Datatype.DECIMAL)
			length = at.getPrecision() * 1000 + at.getScale();
		else
			length = at.getLength();

		// The datatype is stored as its position in Datatype.values(), so reordering the enum
		// constants changes how existing schema files are read.
		int dt = -1;
		Datatype[] values = Datatype.values();
		for (int i = 0; i < values.length; i++)
			if (values[i] == at.datatype) {
				dt = i;
				break;
			}

		return new int[]{length, dt};
	}

	private AttributeType getAttributeType(int length, int datatype) {
		// A datatype number outside the enum's range throws ArrayIndexOutOfBoundsException.
		Datatype dt = Datatype.values()[datatype];
		if (dt == Datatype.DECIMAL) {
			int precision = length / 1000;
			int scale = length % 1000;
			return AttributeType.newDecimal(precision, scale);
		} else if (dt == Datatype.BOOLEAN)
			return AttributeType.newBoolean();

		else if (dt == Datatype.CHARACTER)
			return AttributeType.newCharacter(length);

		else if (dt == Datatype.INTEGER)
			return AttributeType.newInteger(length);

		else if (dt == Datatype.TIMESTAMP)
			return AttributeType.newTimestamp();

		else if (dt == Datatype.VARCHAR)
			return AttributeType.newVarchar(length);

		// Any datatype not handled above yields null.
		return null;
	}

	/**
	 * Deletes a folder and all its content
	 *
	 * @param folderPath
	 * @throws IOException
	 */
	private static void recursiveRemoveFolder(Path folderPath) throws IOException {

		// Deletion is limited to paths under the system temp directory.
		if (!folderPath.startsWith(Paths.get(System.getProperty("java.io.tmpdir"))))
			throw new IllegalArgumentException("Refuse to delete a folder that is not in the system tmpdir");

		// walkFileTree visits every file before calling postVisitDirectory for its folder, so each
		// directory is already empty when it is deleted.
		Files.walkFileTree(folderPath, new FileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				System.out.println("Deleting directory: " + dir);
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				System.out.println("Deleting file: " + file);
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
				// Entries that cannot be visited are printed and skipped, so the walk goes on.
				System.out.println(exc.toString());
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
