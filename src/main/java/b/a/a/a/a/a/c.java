package b.a.a.a.a.a;

import java.io.OutputStream;

/**
 * Adds a file name and a way to stream the content to the description in b_2.
 */
public interface c extends b_2 {
	/**
	 * Returns the file name of this body part.
	 *
	 * @return the file name
	 */

	String d();

	// writes the content to the given stream
	void a(OutputStream outputStream);
}
