package abd.phys;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An index held whole in memory, loaded from and written to its index file.
 */
public interface InMemoryIndex extends Index {

	/**
	 * @return the number of index pages this index holds
	 */
	int memoryUsageNbPages();

	void writeToFile(Path fileName) throws IOException;

	void loadFromFile(Path fileName) throws IOException;
}
