package vellavex.mdf;

public class IsChangeableEvaluator {
}
