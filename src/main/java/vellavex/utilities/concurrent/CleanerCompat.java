package vellavex.utilities.concurrent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Frees the memory (or the file mapping) of a direct byte buffer at once, instead of waiting for
 * the garbage collector; on Windows a mapped file cannot be deleted or truncated before.
 */
public final class CleanerCompat {

	private static final Object UNSAFE;
	private static final Method INVOKE_CLEANER;

	static {
		Object unsafe = null;
		Method invokeCleaner = null;
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			// theUnsafe is private, and a runtime that denies the access throws here; the catch
			// then turns cleaning off.
			field.setAccessible(true);
			unsafe = field.get(null);
			invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
		} catch (ReflectiveOperationException | RuntimeException e) {
			unsafe = null;
			invokeCleaner = null;
		}
		UNSAFE = unsafe;
		INVOKE_CLEANER = invokeCleaner;
	}

	private CleanerCompat() {
	}

	/**
	 * Frees the buffer; heap buffers and a runtime without the cleaner are left to the garbage
	 * collector. The buffer must not be used afterwards.
	 */
	public static void clean(ByteBuffer buffer) {
		if (buffer == null || !buffer.isDirect() || INVOKE_CLEANER == null) {
			return;
		}
		try {
			INVOKE_CLEANER.invoke(UNSAFE, buffer);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			// a duplicate or slice cannot be cleaned; the garbage collector frees it
		}
	}
}
