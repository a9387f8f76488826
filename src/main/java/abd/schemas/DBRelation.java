package abd.schemas;

/**
 * A relation of the schema: its columns and its indexes.
 */
public interface DBRelation {

	TableDescription getTableDescription();

	/**
	 * @return the ranks of the indexed columns
	 */
	int[] getIndexColumnRanks();

	/**
	 * @return the index type of an indexed column
	 */
	int getIndexType(int columnRank);
}
