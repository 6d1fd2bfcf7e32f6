/*
 * Lets a body part report its transfer encoding, its length in bytes and one further string.
 */
package b.a.a.a.a.a;

/**
 * Describes the content of a body part.
 */

public interface ContentDescriptor {
	/**
	 * @return the transfer encoding of the content
	 */

	String getTransferEncoding();

	/**
	 * @return the content length in bytes
	 */

	long getContentLength();

	String a();
}
