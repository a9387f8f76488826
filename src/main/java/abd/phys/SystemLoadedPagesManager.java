package abd.phys;

import java.io.IOException;

/**
 * Loads the pages of the relations into a fixed pool of buffers.
 */
public interface SystemLoadedPagesManager {

	LoadedPage loadPage(String relationName, int pageNumber, boolean writeAccess) throws IOException;

	void releasePage(LoadedPage loadedPage) throws IOException;

	LoadedPage loadAsNewPage(String relationName, int pageNumber, boolean writeAccess) throws IOException;
}
