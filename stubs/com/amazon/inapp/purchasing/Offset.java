/*
 * Stand-in for Amazon's in-app purchasing SDK, which no registry serves: a position in the user's
 * purchase history, as text.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset("0");

	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	public static Offset fromString(String value) {
		return new Offset(value);
	}

	@Override
	public String toString() {
		return mValue;
	}
}
