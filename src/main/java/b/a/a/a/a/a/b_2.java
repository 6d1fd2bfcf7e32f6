package b.a.a.a.a.a;

/**
 * Describes the content of a body part.
 */

public interface b_2 {
	/**
	 * @return the transfer encoding of the content
	 */

	String b();

	/**
	 * @return the content length in bytes
	 */

	long c();

	String a();
}
