package vellavex.mdf.artifactgrouping;

public class LeafGroup {
}
