package vellavex.core.mm.container.sync;

public interface MDFReuseSyncHint {
}
