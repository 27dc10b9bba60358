package vellavex.core.mm.container.lrs;

public interface ILRSKnowledgeBase {
}
