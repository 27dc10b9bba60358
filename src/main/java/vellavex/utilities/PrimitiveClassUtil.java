package vellavex.utilities;

import java.util.Map;

/**
 * The wrapper classes of primitive types.
 */
public final class PrimitiveClassUtil {

	/**
	 * void maps to Void as well. A null type throws NullPointerException here, because maps from
	 * Map.of reject null lookups.
	 */
	private static final Map<Class<?>, Class<?>> BOXED = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
			char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
			float.class, Float.class, double.class, Double.class, void.class, Void.class);

	private PrimitiveClassUtil() {
	}

	/** The wrapper class of a primitive type; any other class itself. */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> boxedType(Class<T> type) {
		Class<?> boxed = BOXED.get(type);
		// int.class is typed Class<Integer>, so the wrapper class matches T.
		return boxed != null ? (Class<T>) boxed : type;
	}
}
