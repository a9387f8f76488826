package abd.phys;

import java.nio.ByteBuffer;

/**
 * A page held in one buffer of the pages manager, until it is released.
 */
public interface LoadedPage {

	ByteBuffer getByteBuffer();
}
