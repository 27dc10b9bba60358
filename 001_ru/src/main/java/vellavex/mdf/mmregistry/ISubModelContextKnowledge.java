package vellavex.mdf.mmregistry;

public interface ISubModelContextKnowledge {
}
