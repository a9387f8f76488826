package abd.phys;

import abd.SGBD;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class DefaultSystemLoadedPagesManager implements SystemLoadedPagesManager {

	/**
	 * Chaque page d'une relation/table est contenue dans un fichier tel que
	 * DATA(i) pour la i-ème page
	 */
	private static final String DATA_FILE_NAME_PREFIX = "DATA";

	/**
	 * Créé les pages chargées, et la liste des pages libres (non chargées).
	 * Affecte tous ses buffers au pages libres.
	 */
	public DefaultSystemLoadedPagesManager() {
		// Buffer descriptors 0 to TOTAL_NB_PAGES - 1, one per row of theBuffers.
		for (int i = 0; i < SGBD.TOTAL_NB_PAGES; ++i) {
			thePages[i] = new BufferInfo(i);
		}

		// freePages is filled from thePages, but only freeBuffers is polled and offered below.
		freePages = new ArrayDeque<BufferInfo>(SGBD.TOTAL_NB_PAGES);
		for (int i = 0; i < SGBD.TOTAL_NB_PAGES; ++i) {
			freePages.add(getBufferInfo(i));
		}

		loadedPages = new HashMap<PageId, BufferInfo>();

		// These descriptors are separate objects from those in thePages; the one returned by
		// loadPage and loadAsNewPage always comes from this deque.
		freeBuffers = new ArrayDeque<BufferInfo>();
		for (int i = 0; i < SGBD.TOTAL_NB_PAGES; ++i) {
			freeBuffers.addLast(new BufferInfo(i));
		}

	}

	/**
	 * Charge la page nb (0-index) pageNumber de la table relationName. Si
	 * writeAccess est mis à true, le buffer contenant la page sera écrit dans
	 * le fichier correspondant lors de sa libération (un relName et un pageNb
	 * correspondent à un et un seul fichier). Si writeAccess est mis à false,
	 * l'accès est en lecture seule, et le buffer chargé ne sera pas écrit.
	 */
	@Override
	public LoadedPage loadPage(String relationName, int pageNumber, boolean writeAccess) throws IOException {
		PageId pageId = new PageId(relationName, pageNumber);
		// A page already held for writing cannot be loaded again. A page held read-only can be
		// loaded again, and each load takes its own buffer.
		if(isConcurrentWriteAccess(pageId)) {
			throw new ConcurrentModificationException("Attempt for a concurrent write access on page " + pageId);
		}

		// The page is entered in loadedPages here, before the read. If the read throws, the entry
		// is removed and the buffer is returned to freeBuffers.
		BufferInfo buffer = getFreeBuffer(pageId);

		try {
			loadPageInBuffer(pageId, buffer);
		} catch (IOException e) {
			loadedPages.remove(pageId, buffer);
			freeBuffers.offer(buffer);
			throw e;
		}

		// Done after the read, so getByteBuffer only works once the data is in place.
		buffer.setCurrentlyLoaded(pageId, writeAccess);
		return buffer;
	}

	/**
	 * Si l'accès est en écriture, stocke le buffer représentant loadedPage sur
	 * le disque, puis le met comme libre, et invalide l'objet loadedPage
	 */
	@Override
	public void releasePage(LoadedPage loadedPage) throws IOException {
		// Only objects produced by this manager can be released; any other LoadedPage gives a
		// ClassCastException.
		BufferInfo buffer = (BufferInfo) loadedPage;
		if(buffer.isWriteAccess()) {
			writePageToDisk(buffer);
		}
		// This needs currentlyLoaded, which invalidate clears, so the buffer must be freed before
		// it is invalidated.
		setBufferFree(buffer);
		buffer.invalidate();
	}

	/**
	 * Ajoute une page à la relation relationName, puis la charge en buffer. Les
	 * autres paramètres sont identiques à loadPage. Le fichier correspondant à
	 * la nouvelle page est créé immédiatement.
	 */
	@Override
	public LoadedPage loadAsNewPage(String relationName, int pageNumber, boolean writeAccess) throws IOException {
		if(!writeAccess) {
			throw new IllegalArgumentException("A new page should have write access");
		}
		PageId pageId = new PageId(relationName, pageNumber);
		// createPage throws unless pageNumber equals the current page count, so pages are added
		// strictly in order: with 3 pages, only page 3 can be added.
		createPage(pageId);
		BufferInfo buffer = getFreeBuffer(pageId);
		// The buffer may hold bytes from an earlier page, so it is zeroed and no disk read takes
		// place.
		Arrays.fill(theBuffers[buffer.bufferId], (byte) 0);
		buffer.setCurrentlyLoaded(pageId, writeAccess);
		return buffer;

	}

	/**
	 * Renvoie true si la page demandée est déjà chargée, avec un accès en
	 * écriture. Renvoie false sinon.
	 */
	private boolean isConcurrentWriteAccess(PageId pageId) throws IOException {
		BufferInfo info = loadedPages.get(pageId);
		if(info != null) {
			if(info.isWriteAccess()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Charge la page spécifiée à partir du disque, dans un buffer déjà donné.
	 * Le buffer n'est pas mis à jour, c'est-à-dire qu'il n'est pas spécifié à
	 * l'objet LoadedPage associé que cette page est chargée.
	 */
	private void loadPageInBuffer(PageId pageId, BufferInfo buffer) throws IOException {
		Path dataFolder = SGBD.getTableFolder(pageId.relName);
		// For relation page 4 this builds the path <table folder>/DATA4.
		Path file = Paths.get(dataFolder + "/" + DATA_FILE_NAME_PREFIX + pageId.pageNb);
		try (FileChannel fc = FileChannel.open(file, StandardOpenOption.READ)) {
			System.out.println(String.format("Loading %s in buffer [%d].", pageId, buffer.bufferId));
			// A single read fills at most PAGE_SIZE bytes. The buffer is zeroed first, so bytes past the
			// end of a shorter file are 0 and not the content of the buffer's previous page.
			Arrays.fill(theBuffers[buffer.bufferId], (byte) 0);
			fc.read(ByteBuffer.wrap(theBuffers[buffer.bufferId]));
		}
	}

	/**
	 * Ecrit une page d'un buffer donné dans le fichier approprié.
	 */
	private void writePageToDisk(BufferInfo buffer) throws IOException {
		Path dataFolder = SGBD.getTableFolder(buffer.getCurrentlyLoaded().relName);
		Path file = Paths.get(dataFolder + "/" + DATA_FILE_NAME_PREFIX + buffer.getCurrentlyLoaded().pageNb);
		try (FileChannel fc = FileChannel.open(file, StandardOpenOption.WRITE)) {
			System.out.println(String.format("Writing %s from buffer [%d].", buffer.currentlyLoaded, buffer.bufferId));
			// All PAGE_SIZE bytes are written from offset 0, whatever was read.
			fc.write(ByteBuffer.wrap(theBuffers[buffer.bufferId]));
		}
	}

	/**
	 * Créé une nouvelle page
	 */
	private void createPage(PageId pageId) throws IOException {
		int actualPages = SGBD.getNumberOfPages(pageId.relName);
		if(actualPages != pageId.pageNb) {
			throw new IllegalArgumentException(String.format(
					"Relation %s has %d pages. Cannot add page number %d", pageId.relName, actualPages, pageId.pageNb));
		}
		Path dataFolder = SGBD.getTableFolder(pageId.relName);
		Path file = Paths.get(dataFolder + "/" + DATA_FILE_NAME_PREFIX + pageId.pageNb);
		// Throws if the file already exists, and then the page count is left unchanged.
		Files.createFile(file);
		SGBD.setNumberOfPages(pageId.relName, pageId.pageNb + 1);
	}

	/**
	 * Donne l'objet BufferInfo d'indice donné dans thePages.
	 */
	private BufferInfo getBufferInfo(int bufferId) {
		return thePages[bufferId];
	}

	/**
	 * Identifiant d'une page d'une table
	 * 
	 */
	private class PageId {
		PageId(String relName, int pageNb) {
			if(relName == null || pageNb < 0) {
				throw new IllegalArgumentException();
			}
			this.relName = relName;
			this.pageNb = pageNb;
		}

		final String relName;
		final int pageNb;

		@Override
		public String toString() {
			return String.format("Page %s(%d)", relName, pageNb);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The enclosing manager is part of equality, so ids built by different managers never
			// match.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + pageNb;
			result = prime * result + relName.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			PageId other = (PageId) obj;
			if(!getOuterType().equals(other.getOuterType()))
				return false;
			if(pageNb != other.pageNb)
				return false;
			if(!relName.equals(other.relName))
				return false;
			return true;
		}

		private DefaultSystemLoadedPagesManager getOuterType() {
			return DefaultSystemLoadedPagesManager.this;
		}
	}

	/**
	 * Buffers où seront chargées les pages. On ne pourra charger qu'autant de
	 * pages que de buffers.
	 */
	private final byte[][] theBuffers = new byte[SGBD.TOTAL_NB_PAGES][SGBD.PAGE_SIZE];

	/**
	 * Tableau des objets BufferInfo, indexé par numéro de buffer.
	 */
	private final BufferInfo[] thePages = new BufferInfo[SGBD.TOTAL_NB_PAGES];
	/**
	 * Liste des pages disponibles.
	 */
	private final Deque<BufferInfo> freePages;
	/**
	 * Liste des pages chargées.
	 */
	private final Map<PageId, BufferInfo> loadedPages;
	/**
	 * Liste des buffers libres
	 */
	private final Deque<BufferInfo> freeBuffers;

	/**
	 * Représente une page chargée. Le buffer a certaines conditions et
	 * certaines utilisations :
	 * <ul>
	 * <li>un paramètre de type ByteBuffer qui est set lors de l'appel à la
	 * fonction setCurrentlyLoaded, pour marquer qu'un buffer est utilisé,
	 * puis remis à null lors de l'appel à la fonction invalidate lorsque le
	 * buffer redevient libre.
	 * </ul>
	 */
	private class BufferInfo implements LoadedPage {
		BufferInfo(int bufferId) {
			this.bufferId = bufferId;
		}

		/**
		 * Numérotation qui commence à 0, le premier buffer dans la mémoire.
		 */
		final int bufferId;

		/**
		 * La page chargée actuellement dans ce buffer.
		 */
		private PageId currentlyLoaded = null;

		/**
		 * Null while no page is loaded. isWriteAccess() unboxes it, so calling it on a free buffer
		 * throws NullPointerException.
		 */
		private Boolean isWriteAccess = null;

		private ByteBuffer byteBuffer = null;

		public PageId getCurrentlyLoaded() {
			return currentlyLoaded;
		}

		public boolean isWriteAccess() {
			return isWriteAccess;
		}

		@Override
		public ByteBuffer getByteBuffer() {
			if(byteBuffer == null) {
				throw new IllegalStateException("Trying to access to a released page.");
			}
			return byteBuffer;
		}

		public void setCurrentlyLoaded(PageId pageId, boolean writeAccess) {
			currentlyLoaded = pageId;
			// Each load wraps the shared array in a new ByteBuffer, so position and limit start
			// fresh at 0 and PAGE_SIZE.
			byteBuffer = ByteBuffer.wrap(DefaultSystemLoadedPagesManager.this.theBuffers[bufferId]);
			this.isWriteAccess = writeAccess;
		}

		private void invalidate() {
			// Any ByteBuffer handed out earlier still wraps the shared array after this. Only
			// later calls to getByteBuffer are refused.
			currentlyLoaded = null;
			byteBuffer = null;
			isWriteAccess = null;
		}

		@Override
		public String toString() {
			String write;
			if(isWriteAccess == null) {
				write = "_";
			} else {
				write = isWriteAccess ? "write" : "read";
			}
			return String.format("%s in [%d],%s", currentlyLoaded, bufferId, write);
		}
	}

	/**
	 * Va chercher un buffer vide. Si aucun buffer vide n'est trouvé, une
	 * exception est lancée
	 */
	private BufferInfo getFreeBuffer(PageId forPage) {
		BufferInfo result = freeBuffers.pollFirst();
		if(result == null) {
			throw new NoFreeMemoryException();
		}

		// Keyed by page, so a second read-only load of the same page replaces the earlier entry.
		// Releasing a copy removes the entry only if it still names that copy's buffer.
		loadedPages.put(forPage, result);

		return result;
	}

	/**
	 * Marque un buffer libre
	 */
	private void setBufferFree(BufferInfo buffer) {
		loadedPages.remove(buffer.currentlyLoaded, buffer);
		// Released buffers go to the tail, and buffers are taken from the head, so they are reused
		// in release order.
		freeBuffers.offer(buffer);
	}

}
