/*
 * Resolves display names for metamodel elements from two optional resource bundles, caching each
 * result per element name so the bundles are searched once per name.
 */
package vellavex.mdf.internal;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances provide translated names.
 */
class MetamodelNLS
{
    private final ResourceBundle _mmNls;
    private final ResourceBundle _additionalNls;

    /**
     * Keyed by element name only, so the fallback given on the first lookup of a name decides the
     * cached result that later calls get, whatever fallback they pass.
     */
    private final Map<String, String> _cache = new ConcurrentHashMap<>();

    public MetamodelNLS(final ResourceBundle mmNls, final ResourceBundle additionalNls)
    {
        _mmNls = mmNls;
        _additionalNls = additionalNls;
    }

    public String getLocalizedName(final String name, final String fallback)
    {
        return _cache.computeIfAbsent(name, ( String elementName ) -> lookup(elementName, fallback));
    }

    private String lookup(final String name, final String fallback)
    {
        // The additional bundle is checked first, so its entries override the metamodel bundle for
        // the same key.
        if ((_additionalNls != null) && _additionalNls.containsKey(name))
        {
            return _additionalNls.getString(name);
        }
        if ((_mmNls != null) && _mmNls.containsKey(name))
        {
            return _mmNls.getString(name);
        }
        // Neither bundle has the key: a fallback of "Port" yields "[Port]".
        return String.format("[%s]", fallback);
    }
// END OF CLASS MetamodelNLS
}
