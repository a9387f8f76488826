package abd.schemas;

import java.util.Arrays;

/**
 * Columns laid out one after another in the given order.
 */
public class DefaultTableDescription implements TableDescription {

	private final AttributeType[] attributes;

	/**
	 * @param name       the relation's name, which the description does not keep
	 * @param attributes the column types, in column order
	 */
	public DefaultTableDescription(String name, AttributeType[] attributes) {
		this.attributes = attributes;
	}

	@Override
	public int getArity() {
		return attributes.length;
	}

	@Override
	public AttributeType getAttributeType(int rank) {
		return attributes[rank];
	}

	@Override
	public int getTupleLength() {
		return getColumnOffset(attributes.length);
	}

	@Override
	public int getColumnOffset(int rank) {
		int offset = 0;
		for (int i = 0; i < rank; i++)
			offset += attributes[i].getLength();
		return offset;
	}

	@Override
	public String toString() {
		return Arrays.toString(attributes);
	}
}
