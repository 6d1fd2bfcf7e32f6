package b.a.a.a.a.a;

import java.io.OutputStream;

/**
 * Adds a file name and a way to stream the content to the description in ContentDescriptor.
 */
public interface ContentBody extends ContentDescriptor {
	/**
	 * Returns the file name of this body part.
	 *
	 * @return the file name
	 */

	String getFilename();

	// writes the content to the given stream
	void writeTo(OutputStream outputStream);
}
