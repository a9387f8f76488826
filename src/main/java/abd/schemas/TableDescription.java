package abd.schemas;

/**
 * The columns of a relation and where each lies inside a fixed-length tuple.
 */
public interface TableDescription {

	int getArity();

	AttributeType getAttributeType(int rank);

	/**
	 * @return the sum of the column widths, in bytes
	 */
	int getTupleLength();

	/**
	 * @return the sum of the widths of the columns before that rank, in bytes
	 */
	int getColumnOffset(int rank);
}
