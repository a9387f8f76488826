/*
 * Reads and appends fixed-size records in a page buffer, keeping the record count in the page's
 * last byte and walking records with a cursor. Records sit back to back from offset 0, so record r
 * starts at r * recordSize.
 */
package abd.phys;

import abd.SGBD;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DefaultPageSequentialAccess implements Page {

	private static final int METADATA_SIZE_BYTES = 4;

	private ByteBuffer buffer;
	private int recordSize;
	private int currentRecordRank;

	public DefaultPageSequentialAccess(final ByteBuffer buffer, final int recordSize) {
		this.buffer = buffer;
		this.recordSize = recordSize;
		// The cursor starts before the first record, so the first getNextRecord call returns
		// record 0.
		resetPosition();
	}

	/* Metadata */

	/** The number of records is stored in the last byte of the page. */
	public int getNbRecords() {
		return Byte.toUnsignedInt(this.buffer.get(SGBD.PAGE_SIZE - 1));
	}

	private void setNbRecords(int newValue) {
		// The count must fit in one unsigned byte.
		if (newValue < 0 || newValue > 255) {
			throw new IllegalArgumentException("Should be in range 0..255 but was " + newValue);
		}
		this.buffer.put(SGBD.PAGE_SIZE - 1, (byte) newValue);
	}

	private int getMaximalNumberOfRecords() {
		// With 4 metadata bytes and 100-byte records this gives 15 records; the one-byte record
		// count caps it at 255.
		return Math.min(255, (SGBD.PAGE_SIZE - METADATA_SIZE_BYTES) / this.recordSize);
	}

	/* Operations */

	@Override
	public int getNbFreeSlots() {
		return getMaximalNumberOfRecords() - getNbRecords();
	}

	@Override
	public void initPage() {
		// Clears the whole backing array, so the buffer must be array-backed and writable, since
		// array() throws otherwise.
		Arrays.fill(this.buffer.array(), (byte) 0);
		setNbRecords(0);
	}

	private int getCurrentRecordOffset() {
		return this.currentRecordRank * this.recordSize;
	}

	private boolean isCurrentRecordRankExist() {
		if (this.currentRecordRank < getNbRecords()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public byte[] getNextRecord() {
		// The cursor moves before the check, so it keeps moving past the end; call resetPosition
		// to read again.
		this.currentRecordRank++;
		if (!isCurrentRecordRankExist()) {
			return null;
		}
		this.buffer.position(getCurrentRecordOffset());
		byte[] result = new byte[recordSize];
		this.buffer.get(result);
		return result;
	}

	@Override
	public void resetPosition() {
		this.currentRecordRank = -1;
	}

	@Override
	public boolean addRecord(final byte[] newRecord) {
		if (getNbRecords() == getMaximalNumberOfRecords()) {
			return false;
		}
		// Writes the new record right after the last stored one.
		this.buffer.position(getNbRecords() * this.recordSize);
		this.buffer.put(newRecord);
		setNbRecords(getNbRecords() + 1);
		return true;
	}

}
