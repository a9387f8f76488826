package abd.phys;

/**
 * Reads and appends the fixed-size records of one page.
 */
public interface Page {

	int getNbFreeSlots();

	/**
	 * Empties the page.
	 */
	void initPage();

	/**
	 * @return the next record, or null after the last one
	 */
	byte[] getNextRecord();

	/**
	 * Makes the next getNextRecord read the first record.
	 */
	void resetPosition();

	/**
	 * @return false when the page is full
	 */
	boolean addRecord(byte[] newRecord);
}
