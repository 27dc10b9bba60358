package vellavex.mdf;

public abstract class AbstractUUIDMDFObjectProxy {
}
