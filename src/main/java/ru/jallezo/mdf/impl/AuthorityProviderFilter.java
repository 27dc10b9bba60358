/*
 * Chooses which authority provider OSGi services to track for one metamodel, using the service
 * properties "metamodel" and "authorityProviderID". Returning a service object makes the tracker
 * track it and returning null skips it. Test runs can also pull in a provider whose id matches the
 * run's additional information, and removal releases the service through the bundle context.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import vi.testenv.nodsl.base.util.info.TestRunInfo;

/**
 * Helper to add here the classes to OSGI while the authority loading process and 
 * to inform OSGI at the service about the relevant metamodel.
 */
public class AuthorityProviderFilter implements ServiceTrackerCustomizer<IAuthorityProvider, IAuthorityProvider> {
    private IMetamodelIdentifier _metamodelIdentifierl;
    private IMDFMetamodelMetadata _metamodelMetadata;
    
    @SuppressWarnings("hiding")
    public AuthorityProviderFilter(IMetamodelIdentifier aMetamodelIdentifierl, IMDFMetamodelMetadata aMetamodel) {
        _metamodelIdentifierl = aMetamodelIdentifierl;
        _metamodelMetadata = aMetamodel;
    }

    @Override
    public IAuthorityProvider<?, ?, ?> addingService(
            ServiceReference<IAuthorityProvider> aServiceReference) {
        Object propertyValue = aServiceReference.getProperty("metamodel");
        Object authorityProviderPropertyValue = aServiceReference.getProperty("authorityProviderID");
        
        // For a metamodel that supports authority, a service is taken when its "metamodel"
        // property equals this identifier's id; otherwise only a test-run match is accepted.
        if (null != _metamodelMetadata && _metamodelMetadata.supportsAuthority()) {
            if (null != propertyValue && propertyValue.equals(_metamodelIdentifierl.getId())) {
                return MDFActivator.getDefault().getBundle().getBundleContext().getService(aServiceReference);
            } else {
                return addTestAuthorityProvider(aServiceReference, authorityProviderPropertyValue);
            }
        } else if (null == _metamodelMetadata || !_metamodelMetadata.supportsAuthority()) {
            IAuthorityProvider<?, ?, ?> serviceReference = addTestAuthorityProvider(aServiceReference, authorityProviderPropertyValue);
            if (serviceReference != null) {
                return serviceReference;
            } else if ("defaultAuthorityProvider".equals(authorityProviderPropertyValue )) {
                return MDFActivator.getDefault().getBundle().getBundleContext().getService(aServiceReference);
            }
        }
        // Null tells the tracker not to track this service.
        return null;
    }

    private IAuthorityProvider<?, ?, ?> addTestAuthorityProvider(ServiceReference<IAuthorityProvider> aServiceReference, Object aValue) {
        // Outside a test run this never accepts a service; inside one it accepts only when the
        // run's "authorityProviderID" value equals the service property.
        if (TestRunInfo.isTestCaseRun()) {
            Object value = TestRunInfo.getAdditionalInformationForKey("authorityProviderID");
            if (null != value && value.equals(aValue)) {
                return MDFActivator.getDefault().getBundle().getBundleContext().getService(aServiceReference);
            }
        }
        return null;
    }

    @Override
    public void modifiedService(ServiceReference<IAuthorityProvider> aServiceReference,
            IAuthorityProvider aService) {
        // Property changes are ignored, so a service keeps being tracked even if its metamodel
        // property changes.
        return;
    }

    @Override
    public void removedService(ServiceReference<IAuthorityProvider> aServiceReference,
            IAuthorityProvider aService) {
        // Releases the service obtained in addingService through the same bundle context.
        BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
        context.ungetService(aServiceReference);
    }
}
