package javax.jmi.model;

/**
 * Writes an extent as XMI; implemented by ru.jallezo.mdf.ext.xmi.XMIWriter, whose write methods take the outermost package.
 */
public interface XmiWriter
{
}
