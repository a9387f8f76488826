package abd.phys;

import abd.schemas.TableDescription;

/**
 * Turns the bytes of a tuple, or of one of its columns, into an index key.
 */
public interface HashFunction {

	/**
	 * Hashes the bytes from beginIndex (inclusive) to endIndex (exclusive).
	 */
	int apply(byte[] tuple, int beginIndex, int endIndex);

	/**
	 * Hashes the bytes of one column of the tuple.
	 */
	int apply(byte[] tuple, int columnRank, TableDescription tableDescr);
}
