package vellavex.mdf;

public enum MDFObjectProxyKind {
}
