/*
 * Pairs an ordered and an unordered IntStream; a Java stream can be consumed only once, so each
 * getter's result supports a single terminal operation.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.util.stream.IntStream;

public class OrderedArtifacts {

	private IntStream _orderedStream;
	private IntStream _unorderedStream;

	public OrderedArtifacts(IntStream orderedStream, IntStream unorderedstream) {
		_orderedStream = orderedStream;
		_unorderedStream = unorderedstream;
	}

	/**
	 * @return the ordered stream
	 */
	public IntStream getOrderedStream() {
		return _orderedStream;
	}

	/**
	 * @return the unordered stream
	 */
	public IntStream getUnorderedStream() {
		return _unorderedStream;
	}

}
