package vellavex.utilities.streams;

import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Helpers for streams.
 */
public final class Streams {

	private Streams() {
	}

	/** The seed and the elements reached from it by {@code next}, until next gives null. */
	public static <T> Stream<T> pathStream(T seed, UnaryOperator<T> next) {
		// The three-argument Stream.iterate is used, so a null seed gives an empty stream. The
		// first null from next ends the stream and is not included; a next that never returns null
		// gives an endless stream.
		return Stream.iterate(seed, Objects::nonNull, next);
	}
}
