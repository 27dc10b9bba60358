package vellavex.mdf;

public class MDFObjectProxy {
}
