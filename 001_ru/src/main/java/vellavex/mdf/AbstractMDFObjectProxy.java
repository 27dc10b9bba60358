package vellavex.mdf;

public class AbstractMDFObjectProxy {
}
