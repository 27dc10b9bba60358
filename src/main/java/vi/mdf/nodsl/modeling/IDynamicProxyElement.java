package vi.mdf.nodsl.modeling;

/**
 * Marks the dynamic proxies that stand for elements shown in editors (not objects of the model).
 */
public interface IDynamicProxyElement
{
}
