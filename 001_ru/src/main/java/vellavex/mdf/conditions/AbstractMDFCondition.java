package vellavex.mdf.conditions;

public abstract class AbstractMDFCondition {
}
