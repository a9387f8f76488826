package abd.schemas;

/**
 * The type of one column, with its width in bytes inside a tuple.
 */
public class AttributeType {

	public final Datatype datatype;

	/**
	 * Width in bytes; for DECIMAL, the digits plus sign and point.
	 */
	private final int length;

	private final int precision;

	private final int scale;

	private AttributeType(Datatype datatype, int length, int precision, int scale) {
		this.datatype = datatype;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
	}

	public static AttributeType newInteger(int length) {
		return new AttributeType(Datatype.INTEGER, length, 0, 0);
	}

	public static AttributeType newCharacter(int length) {
		return new AttributeType(Datatype.CHARACTER, length, 0, 0);
	}

	public static AttributeType newVarchar(int length) {
		return new AttributeType(Datatype.VARCHAR, length, 0, 0);
	}

	public static AttributeType newDecimal(int precision, int scale) {
		return new AttributeType(Datatype.DECIMAL, precision + 2, precision, scale);
	}

	public static AttributeType newBoolean() {
		return new AttributeType(Datatype.BOOLEAN, 1, 0, 0);
	}

	public static AttributeType newTimestamp() {
		return new AttributeType(Datatype.TIMESTAMP, 8, 0, 0);
	}

	/**
	 * @return the column's width in bytes inside a tuple
	 */
	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	@Override
	public String toString() {
		if (datatype == Datatype.DECIMAL)
			return datatype + "(" + precision + "," + scale + ")";
		return datatype + "(" + length + ")";
	}
}
