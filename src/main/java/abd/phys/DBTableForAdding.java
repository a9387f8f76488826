package abd.phys;

import java.io.IOException;

/**
 * Appends tuples to one relation.
 */
public interface DBTableForAdding {

	void addTuple(byte[] tuple) throws IOException;

	/**
	 * Releases the pages and indexes the table holds.
	 */
	void close() throws IOException;
}
