package vellavex.core.mm.container;

/**
 * Basis fuer Visitors, die nur einen Teil der Aenderungsarten behandeln; die uebrigen haben
 * die Vorgaben aus {@link IModelChangeVisitor}.
 */
public abstract class ModelChangeVisitor<T> implements IModelChangeVisitor<T> {
}
