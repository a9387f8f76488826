package abd.phys;

import abd.Factory;
import abd.SGBD;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps a hash key to the set of page numbers holding that key, and charges memory in 1536-byte
 * pages through the indexes manager.
 */
public class DefaultInMemoryIndex implements InMemoryIndex {

	private Map<Integer, Set<Integer>> indexMap = new HashMap<>();
	private int availableMemoryNbPages = 0;
	/**
	 * Size in bytes of the serialized indexMap
	 */
	private int memoryUsageBytes = 0;

	public DefaultInMemoryIndex() {
	}

	@Override
	public int getIndexType() {
		return 0;
	}

	@Override
	public void putPageNumberForKey(final int key, final int pageNumber) {
		Set<Integer> pageNumbers = indexMap.get(key);
		if (pageNumbers == null) {
			pageNumbers = new HashSet<>();
			indexMap.put(key, pageNumbers);
			// A new key costs two ints in the serialized form: the key itself and its value count.
			ensureEnoughMemory(memoryUsageBytes + 2 * Integer.BYTES);
		}
		// Set semantics mean a page number already present for the key is stored and charged only
		// once.
		if (pageNumbers.add(pageNumber)) {
			ensureEnoughMemory(memoryUsageBytes + Integer.BYTES);
		}
	}

	@Override
	public void removePageNumberForKey(final int key, final int pageNumber) {
		throw new UnsupportedOperationException("Removal not supported.");
	}

	@Override
	public Iterator<Integer> pagesIterator(final int key) {
		final Set<Integer> pageNumbers = indexMap.get(key);
		if (pageNumbers == null)
			return Collections.emptyIterator();
		final Iterator<Integer> it = pageNumbers.iterator();
		return new Iterator<Integer>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Integer next() {
				return it.next();
			}

		};
	}

	@Override
	public int memoryUsageNbPages() {
		return availableMemoryNbPages;
	}

	private void ensureEnoughMemory(int newMemoryUsageBytes) {
		// If the available pages are not enough, ask for one more page
		if (newMemoryUsageBytes > (availableMemoryNbPages * SGBD.PAGE_SIZE)) {
			Factory.getIndexesManager().getFreePage();
			availableMemoryNbPages++;
		}
		memoryUsageBytes = newMemoryUsageBytes;
	}

	@Override
	public void writeToFile(Path fileName) throws IOException {
		// Compute size of index map
		int totalSize = 0;
		for (Map.Entry<Integer, Set<Integer>> entry : indexMap.entrySet()) {
			int nbValues = entry.getValue().size();
			totalSize += 2 + nbValues;
		}
		// The byte count kept by putPageNumberForKey must equal the serialized size; a mismatch
		// means the accounting has drifted.
		if (totalSize*Integer.BYTES != memoryUsageBytes) {
			throw new IllegalStateException((totalSize*Integer.BYTES) + " != " + memoryUsageBytes);
		}
		/* Simulate the way of storing into memory thanks to ByteBuffer */
		ByteBuffer buffer = ByteBuffer.allocate(totalSize*Integer.BYTES);
		for (Map.Entry<Integer, Set<Integer>> entry : indexMap.entrySet()) {
			// Write the key for the values
			buffer.putInt(entry.getKey());
			// Write size of values
			buffer.putInt(entry.getValue().size());
			// Write values
			for (Integer value : entry.getValue()) {
				buffer.putInt(value);
			}
		}
		// WRITE without TRUNCATE_EXISTING or CREATE requires the file to exist, and a longer old
		// file keeps its tail bytes.
		try (FileChannel channel = FileChannel.open(fileName, StandardOpenOption.WRITE)) {
			buffer.rewind();
			channel.write(buffer);
		}
	}

	@Override
	public void loadFromFile(final Path fileName) throws IOException {
		ByteBuffer buffer = null;
		try (FileChannel channel = FileChannel.open(fileName, StandardOpenOption.READ)) {
			// Check that the file size fits in an int
			long fileSizeLong = channel.size();

			if (fileSizeLong > Integer.MAX_VALUE) {
				throw new RuntimeException("File is too big to be read. Aborting");
			}

			int fileSize =  (int)fileSizeLong;

			// Reserve the pages the file requires
			int nbPagesNeeded;
			// Rounds up, so a file one byte longer than a page reserves two pages.
			if(fileSize % SGBD.PAGE_SIZE == 0) {
				nbPagesNeeded = fileSize/SGBD.PAGE_SIZE ;
			}else {
				nbPagesNeeded = fileSize/SGBD.PAGE_SIZE + 1;
			}

			for(int i = 0; i < nbPagesNeeded ; i++) {
				Factory.getIndexesManager().getFreePage();
			}
			// The counters are increased rather than set, so loading into a non-empty index adds
			// to its existing usage.
			availableMemoryNbPages += nbPagesNeeded;
			memoryUsageBytes += fileSize;

			// Allocate buffer for channel to load
			buffer = ByteBuffer.allocate(fileSize);
			channel.read(buffer);

		}
		buffer.rewind();

		// The file holds records of key, count and then count page numbers, all as 4-byte ints,
		// until the end of the file.
		while(buffer.hasRemaining()) {
			int key = buffer.getInt();
			int nbValues = buffer.getInt();
			Set<Integer> pageNumbers = new HashSet<>(nbValues); // Precise the size desired beforehand
			for(int i=0;i<nbValues;i++) {
				pageNumbers.add(buffer.getInt());
			}
			indexMap.put(key, pageNumbers);
		}

	}

	@Override
	public String toString() {
		return indexMap.toString();
	}
}
