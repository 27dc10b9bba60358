package vellavex.core.mm.container;

/**
 * Ein Visitor, dessen Ausnahmen die Aenderung verhindern: sie werden an den Aufrufer
 * weitergegeben statt nur protokolliert. Er darf keine Zwischenereignisse erhalten.
 */
public interface IVetoableModelChangeVisitor<T> extends IModelChangeVisitor<T> {
}
