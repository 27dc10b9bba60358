package vellavex.mdf.reuseunit;

import vellavex.log.Log;
import vellavex.mdf.IRelationCloneCallback;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.CloneEnvironment;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.util.clone.DefaultProxyRelationCallback;

/**
 * Configures a {@link CloneEnvironment} that is used to copy a {@link MDFReuseUnit}.
 */
@ReferencedByCodeGenerator(since = "?")
public class ReuseUnitCloneEnvironmentConfigurator {

	@ReferencedByCodeGenerator(since = "9.0.5", deprecatedSince = "10.5.0")
	public static void configure(final CloneEnvironment reuseUnitCloneEnvironment,
			final MDFOutermostPackage outermostPackage) {
		configure(reuseUnitCloneEnvironment, outermostPackage, null);
	}

	/**
	 * Adds required callbacks etc. to the given {@link CloneEnvironment} that is used to copy a {@link MDFReuseUnit}.
	 *
	 * @param reuseUnitCloneEnvironment The clone environment used to copy the reuse unit.
	 * @param outermostPackage The outermost package.
	 * @param reuseUnit The reuse unit which is cloned.
	 */
	@ReferencedByCodeGenerator(since = "10.5.0")
	public static void configure(final CloneEnvironment reuseUnitCloneEnvironment,
			final MDFOutermostPackage outermostPackage, final MDFReuseUnit reuseUnit) {
		// The proxy callback is set in every case, even when relation cloning is off.
		reuseUnitCloneEnvironment.setProxyRelationCallback(new DefaultProxyRelationCallback());

		/* if relation cloning is off, we do not need a clone callback */
		if (!reuseUnitCloneEnvironment._copyExternalRelations) {
			return;
		}

		// An existing callback is kept, not replaced; the metamodel callback is only used when
		// none is set.
		if (reuseUnitCloneEnvironment.getRelationCloneCallback() != null) {
			Log.logInfoText("Relation clone callback already existing: "
					+ reuseUnitCloneEnvironment.getRelationCloneCallback().getClass().getName());
			return;
		}
		// The reuse unit may be null when called through the older two-argument overload.
		final IRelationCloneCallback callback = outermostPackage.getMDFMetamodelMetadata().getReuseUnitRelationCloneCallback(reuseUnit);
		if (callback != null) {
			reuseUnitCloneEnvironment.setRelationCloneCallback(callback);
		}
	}
}
