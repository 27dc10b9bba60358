package vellavex.utilities.io;

public class ByteBufferInputStream {
}
