/*
 * Builds an AdditionalModelInformation snapshot from an outermost package's scope handler and its
 * no-read-access proxies. A ModelChanges object selects which of the two parts are computed.
 * getAllAdditionalModelInformation sets both flags and then delegates to
 * getAdditionalModelInformation. Only static methods are offered, since the private constructor
 * blocks instances.
 */
package ru.jallezo.mdf.impl.modelcache;

import vellavex.mdf.scope.IMDFScope;
import vellavex.mdf.scope.IMDFScopeHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.internal.modelcache.AdditionalModelInformation;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Provider for additional model information (see {@link AdditionalModelInformation}).
 * Currently see {@link #getAllAdditionalModelInformation(MDFOutermostPackageImpl)} for all information.
 *
 */
public class AdditionalInformationProvider {

    private AdditionalInformationProvider() {
        // to prevent instantiation
    }

    /**
     * Requests all known information from the passed model.
     *
     * @param outermost model to gather information from
     * @return a pojo of the collected information
     */
    public static AdditionalModelInformation getAllAdditionalModelInformation(MDFOutermostPackageImpl outermost) {
        final ModelChanges modelChanges = new ModelChanges();
        // Both flags are set so that the scope part and the visibility part are both filled in.
        modelChanges.setVisibilityChange();
        modelChanges.setScopeChange();

        return getAdditionalModelInformation(outermost, modelChanges);
    }

    public static AdditionalModelInformation getAdditionalModelInformation(MDFOutermostPackageImpl outermost, ModelChanges modelChanges) {
        final IMDFScopeHandler mdfScopeHandler = outermost.getMdfScopeHandler();

        AdditionalModelInformation.ScopeInformation scopeInformation = null;
        Collection<String> invisible = null;

        if (modelChanges.isScopeChange()) {
            final IMDFScope activeScope = mdfScopeHandler.getActiveScope();
            // With no active scope, the active and temporary roots become empty sets, the UUID
            // becomes null and isPredefined becomes false. The additional scope roots are still
            // read from the handler.
            final Collection<String> activeScopeRoots = activeScope != null ? mdfScopeHandler.getActiveScopeRootXmiids().getScopeRoots() : Collections.emptySet();
            final Collection<String> additionalScopeRoots = mdfScopeHandler.getAdditionalScopeRoots();
            final Collection<String> temporaryScopeRoots = activeScope != null ? activeScope.getTemporaryScopeElementXmiids() : Collections.emptySet();
            final String uuid = activeScope != null ? activeScope.getScopeUUID() : null;
            final boolean isPredefined = activeScope != null && activeScope.isPredefined();

            scopeInformation = new AdditionalModelInformation.ScopeInformation(uuid, activeScopeRoots,
                    additionalScopeRoots, temporaryScopeRoots, isPredefined);
        }
        if (modelChanges.isVisibilityChange()) {
            // Each xmi id is turned into a String with String.valueOf, giving a list in the order
            // the stream yields them.
            invisible = outermost.getAllNoReadAccessProxiesXmiIds().stream().map(xmiId -> String.valueOf(xmiId)).collect(Collectors.toList());
        }

        // A part whose change flag is not set stays null in the result, for example invisible when
        // only a scope change is requested.
        return new AdditionalModelInformation(invisible, scopeInformation);
    }
}
