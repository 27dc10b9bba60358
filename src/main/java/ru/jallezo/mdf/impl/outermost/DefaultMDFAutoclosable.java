/*
 * An MDFAutoCloseable whose close does nothing, so it releases no state.
 */
package ru.jallezo.mdf.impl.outermost;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

public class DefaultMDFAutoclosable implements MDFAutoCloseable
{
    @Override
    public void close()
    {
        // empty
    }
}
