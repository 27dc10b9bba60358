package vellavex.mdf.scope;

import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.model.GMDObject;

import java.util.Collection;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.ResolvingProxyMap;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.scope.ScopeStatistics;

/**
 * The Class MDFScopeStatisticsCalculator.
 */
public class MDFScopeStatisticsCalculator {

	/**
	 * Calculate scope statistics.
	 *
	 * @param outermostPackage the outermost package
	 * @param monitor          the monitor
	 * @return the scope statistics
	 */
	@SneakyThrows
	public static ScopeStatistics calculateScopeStatistics(IInternalMDFOutermostPackage outermostPackage,
			IProgressMonitor monitor) {
		// The three handles close in reverse order, so dynamic loading, scope and authority
		// management are restored in that order even if calculate throws; counting runs without
		// them so every loaded object is seen and none is loaded while iterating.
		try (MDFAutoCloseable authCloseable = outermostPackage.execWithAuthorityManagementDisabled();
				MDFAutoCloseable scopeCloseable = outermostPackage.getMdfScopeHandler().execWithDisabledScope();
				MDFAutoCloseable dlCloseable = outermostPackage.execWithDynamicLoadDisabled();) {
			return calculate(outermostPackage, monitor);
		}
	}

	/**
	 * Calculate.
	 *
	 * @param outermostPackage the outermost package
	 * @param monitor          the monitor
	 * @return the scope statistics
	 */
	private static ScopeStatistics calculate(IInternalMDFOutermostPackage outermostPackage, IProgressMonitor monitor) {
		int mdfInScope = 0;
		int mdfOutOfScopeNavigable = 0;
		int mdfOutOfScopeNotNavigable = 0;
		int numberOfUsedScopeElements = 0;
		int numberOfProxyElements = 0;
		int numberOfNoReadAccessProxyElements = 0;
		// cast to resolvingproxymap
		ResolvingProxyMap loadedUuidToObjectsMap = (ResolvingProxyMap) outermostPackage.getLoadedXMIID2MDFObject();
		// get inner map with uuid as key, loaded object as value for quick access
		Map<String, Object> uuidToObjectsMap = loadedUuidToObjectsMap.getInnerMap();
		// Iterates the inner map directly, which avoids going through the resolving map itself.
		Collection<Object> objectCollection = uuidToObjectsMap.values();
		// One unit of work per map entry, so split(1) below advances the monitor once per object.
		SubMonitor subMonitor = SubMonitor.convert(monitor).setWorkRemaining(uuidToObjectsMap.size());
		for (Object object : objectCollection) {
			// split also checks for cancellation and can throw OperationCanceledException, which
			// ends the count early.
			subMonitor.split(1);
			if (object instanceof GMDObject) {
				GMDObject mdfObject = (GMDObject) object;
				// Every GMDObject lands in exactly one of the three scope counters.
				if (mdfObject.isInScope()) {
					mdfInScope++;
				} else if (mdfObject.isOutOfScopeNavigable()) {
					mdfOutOfScopeNavigable++;
				} else {
					mdfOutOfScopeNotNavigable++;

				}
				// status flag marking an element as used in the scope
				if ((mdfObject.getObjectStatusFlags() & 0x2000000) != 0) {
					numberOfUsedScopeElements++;
				}
			} else if (object instanceof MDFObjectProxy) {
				numberOfProxyElements++;
			}
			// Checked separately from the chain above, so an object can be counted here as well as
			// in one of the counters before it.
			if (object instanceof MDFNoReadAccessProxy) {
				numberOfNoReadAccessProxyElements++;
			}
		}
		// The ratio divides by the loaded object count, not by the map size; with zero loaded
		// objects the double division yields NaN or infinity rather than throwing.
		double usageOfScopeRatio = ((double) numberOfUsedScopeElements)
				/ ((double) outermostPackage.getLoadedObjectsCount());
		return new ScopeStatistics(mdfInScope, mdfOutOfScopeNavigable, mdfOutOfScopeNotNavigable,
				numberOfNoReadAccessProxyElements, numberOfProxyElements, usageOfScopeRatio);
	}

}
