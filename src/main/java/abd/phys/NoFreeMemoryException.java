package abd.phys;

/**
 * Thrown when every buffer or index page is taken.
 */
public class NoFreeMemoryException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
