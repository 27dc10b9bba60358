/*
 * Supplies localized element names for a metamodel name and version by building MetamodelNLS
 * instances from the metamodel's own resource bundle plus, when one is registered, a separate NLS
 * metadata service's bundle. Default-locale lookups are cached per name-version pair, and binding
 * or unbinding an NLS metadata service evicts the cached entries of its metamodel so the next
 * lookup rebuilds them. Every build reads the component context set in activate, so lookups depend
 * on activate having run and deactivate not yet.
 */
package vellavex.mdf.internal;

import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.IMetamodelNLSMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.utilities.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component
public class MetamodelNLSProvider implements IMetamodelNLSProvider
{
    /**
     * Holds default-locale instances only; the key is (metamodel name, version) and carries no
     * locale.
     */
    private final Map<Pair<String, String>, MetamodelNLS> _nls = new ConcurrentHashMap<>();
    private ComponentContext _componentContext;

    @Override
    public String getLocalizedName(final String metamodelName, final String metamodelVersion, final String name, final String fallback)
    {
        return getLocalizedName(Locale.getDefault(), metamodelName, metamodelVersion, name, fallback);
    }

    public String getLocalizedName(final Locale locale, final String metamodelName, final String metamodelVersion, final String name, final String fallback)
    {
        final Pair<String, String> key = new Pair<>(metamodelName, metamodelVersion);
        final MetamodelNLS nls;
        // Any other locale builds a fresh instance on every call and is never cached, because the
        // key could not tell locales apart.
        if (locale.equals(Locale.getDefault()))
        {
            nls = _nls.computeIfAbsent(key, (Pair<String, String> identifier) -> createNLS(identifier, locale));
        }
        else
        {
            nls = createNLS(key, locale);
        }
        return nls.getLocalizedName(name, fallback);
    }

    private MetamodelNLS createNLS(final Pair<String, String> key, final Locale locale)
    {
        final MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(key.getValue1(), key.getValue2());
        // The context must already be set by activate, otherwise this dereference fails.
        final IMetamodelMetadata metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(_componentContext.getBundleContext(), metamodelIdentifier);

        // Takes any one bound NLS metadata service whose metamodel property equals the
        // identifier's id ignoring case, fetching the service object through the context under the
        // reference name.
        final Optional<IMetamodelNLSMetadata> nlsMetadata = _nlsMetadata.stream()
            .filter(( ServiceReference<IMetamodelNLSMetadata> ref ) -> metamodelIdentifier.getId().equalsIgnoreCase((String)ref.getProperty("metamodel")))
            .map(( ServiceReference<IMetamodelNLSMetadata> ref ) -> _componentContext.locateService(REFERENCE_NLS_METADATA, ref))
            .findAny();

        // The cast means metadata of another type fails here with a ClassCastException.
        final ResourceBundle mmNls = ((IMDFMetamodelMetadata)metadata).getResourceBundle(locale);
        // With no matching service the additional bundle is null, and MetamodelNLS then uses the
        // metamodel bundle alone.
        final ResourceBundle additionalNls = nlsMetadata.map(IMetamodelNLSMetadata::getResourceBundle).orElse(null);

        return new MetamodelNLS(mmNls, additionalNls);
    }

    @Activate
    public void activate(final ComponentContext componentContext)
    {
        _componentContext = componentContext;
    }

    @Deactivate
    public void deactivate()
    {
        // Dropping the cache discards instances built from this context's services.
        _nls.clear();
        _componentContext = null;
    }

    /**
     * A copy-on-write list lets the stream in createNLS iterate safely while services are bound or
     * unbound concurrently.
     */
    private final List<ServiceReference<IMetamodelNLSMetadata>> _nlsMetadata = new CopyOnWriteArrayList<>();

    private static final String REFERENCE_NLS_METADATA = "nlsMetadata";

    @Reference(
        cardinality = ReferenceCardinality.MULTIPLE,
        policy = ReferencePolicy.DYNAMIC,
        name = REFERENCE_NLS_METADATA
    )
    public void bindMetadata(final ServiceReference<IMetamodelNLSMetadata> ref)
    {
        _nlsMetadata.add(ref);
        // Evicting after the add makes a cached instance built without this service get rebuilt
        // with it.
        invalidateCacheForMM(ref);
    }

    public void unbindMetadata(final ServiceReference<IMetamodelNLSMetadata> ref)
    {
        _nlsMetadata.remove(ref);
        invalidateCacheForMM(ref);
    }

    /**
     * Removes cached entries for every version of the metamodel named in the reference's metamodel
     * property, compared ignoring case; removal through the iterator is permitted on the
     * concurrent map's key set during iteration.
     */
    private void invalidateCacheForMM(final ServiceReference<IMetamodelNLSMetadata> reference)
    {
        final String mmOfMetadata = (String)reference.getProperty("metamodel");
        final Iterator<Pair<String, String>> iterator = _nls.keySet().iterator();

        while (iterator.hasNext())
        {
            final String metamodelId = iterator.next().getValue1();

            if (metamodelId.equalsIgnoreCase(mmOfMetadata))
            {
                iterator.remove();
            }
        }
    }
// END OF CLASS MetamodelNLSProvider
}
