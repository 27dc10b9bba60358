/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Severity of an information in the information view.
 */
public enum LogLevel
{
    ERROR
}
