package vellavex.core.mm.container.lrs;

public class LRSContext {
}
