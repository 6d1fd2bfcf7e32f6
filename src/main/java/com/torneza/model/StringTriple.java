/*
 * Immutable holder for three strings. Only the first and third have getters.
 */
package com.torneza.model;

public final class StringTriple {

	private final String first;
	private final String second;
	private final String third;

	public StringTriple(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public final String getThird() {
		return third;
	}

	public final String getFirst() {
		return first;
	}
}
