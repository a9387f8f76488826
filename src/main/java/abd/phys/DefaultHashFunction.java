/*
 * Hashes one column of a fixed-layout tuple by adding its bytes as unsigned values, so the result
 * is never negative and the byte order inside the column does not matter.
 */
package abd.phys;

import abd.schemas.TableDescription;

public class DefaultHashFunction implements HashFunction {

	public DefaultHashFunction() {
	}

	@Override
	public int apply(final byte[] tuple, final int beginIndex, final int endIndex) {
		/* Sum of the unsigned byte values in the range. */
		int res = 0;
		for (int i = beginIndex; i < endIndex; i++) {
			// A byte holding -1 adds 255, not -1.
			res += Byte.toUnsignedInt(tuple[i]);
		}
		return res;
	}

	@Override
	public int apply(final byte[] tuple, final int columnRank, final TableDescription tableDescr) {
		final int beginIndex = tableDescr.getColumnOffset(columnRank);
		final int endIndex = beginIndex + tableDescr.getAttributeType(columnRank).getLength();
		return apply(tuple, beginIndex, endIndex);
	}

}
