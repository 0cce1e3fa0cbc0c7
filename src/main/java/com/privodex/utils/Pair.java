package com.privodex.utils;

import java.io.Serializable;

/**
 * Two values kept together. The same two slots are read under three names: first/second,
 * getFirst/getSecond and getKey/getValue (the last pair where it holds a request parameter).
 * Both values must be Serializable when the pair is put in an Intent or a Bundle.
 */
public class Pair<T0, T1> implements Serializable {

	private T0 first;
	private T1 second;

	public Pair(T0 first, T1 second) {
		this.first = first;
		this.second = second;
	}

	public T0 first() {
		return first;
	}

	public T1 second() {
		return second;
	}

	public T0 getFirst() {
		return first;
	}

	public T1 getSecond() {
		return second;
	}

	public T0 getKey() {
		return first;
	}

	public T1 getValue() {
		return second;
	}

	public void setFirst(T0 first) {
		this.first = first;
	}

	public void setSecond(T1 second) {
		this.second = second;
	}

	/**
	 * Two pairs are equal when both slots are equal (two nulls count as equal). A pair never
	 * equals an object of another class, such as a String.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public int hashCode() {
		return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
