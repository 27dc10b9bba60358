/*
 * Tests scope handling on a small generated model: a plot contains a bed, the bed contains a
 * plant, and a gardener tends the bed. Each test first calls garden(), which fills the repository
 * and object fields, and flags() then reads those fields, so garden must run before flags. Each
 * object's scope state is written as a short letter string and compared with expected strings. The
 * first test swaps the services of other bundles for proxies built by stub, and it records every
 * whitelist check mode switch that the authority provider receives.
 */
package vellavex.mdf.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.bridge.MDFBridgeFactory;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mmregistry.MetamodelIdentifier;

/** Scopes on the generated test model (garden.xmi). */
class MDFClientScopeHandlerTest {

	private GardenRepository repository;
	private Plot plot;
	private Bed bed;
	private Plant plant;
	private Gardener gardener;

	/**
	 * Plot holds bed holds plant; the gardener tends the bed. The package is configured and the
	 * objects are created as the product does it (with uuids and xmi ids).
	 */
	private IMDFScopeHandler garden(boolean scopeDefinitionMode) {
		// The scope definition mode flag goes to the bridge factory, and the bridge's generic
		// extend is the repository itself.
		repository = (GardenRepository) new MDFBridgeFactory(GardenRepository::new, new GardenMetadata(), scopeDefinitionMode)
				.createBridge(new MetamodelIdentifier("Garden", "1.0"), false).getGenericExtend();
		IMDFObjectCreator creator = repository.getMDFObjectCreator();
		plot = creator.createMDFObject(Plot.class);
		bed = creator.createMDFObject(Bed.class);
		plant = creator.createMDFObject(Plant.class);
		gardener = creator.createMDFObject(Gardener.class);
		// The links are made only after all four objects exist: two containments, plus the
		// gardener's reference to the bed.
		plot.getBeds().add(bed);
		bed.getPlants().add(plant);
		gardener.getTends().add(bed);
		return repository.getMdfScopeHandler();
	}

	/** The scope flags of plot, bed, plant and gardener: I in scope, B boundary, N out-of-scope navigable. */
	private String flags() {
		StringBuilder flags = new StringBuilder();
		for (MDFObject object : List.<MDFObject> of(plot, bed, plant, gardener)) {
			// In-scope wins over boundary, and "-" means neither flag is set. Then "N" is added if
			// the object is out-of-scope navigable, and a space follows each entry.
			flags.append(MDFScopeUtil.isInScopeFlagSet(object) ? "I" : MDFScopeUtil.isInBoundaryFlagSet(object) ? "B" : "-")
					.append(((almeRel.ScopedObject) object).isOutOfScopeNavigable() ? "N " : " ");
		}
		// The trim drops the space after the last entry, so "I I I B " becomes "I I I B".
		return flags.toString().trim();
	}

	/** A service of another bundle of the product, answering each call through the answer (false for a null boolean). */
	private static <T> T stub(Class<T> type, BiFunction<Method, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object result = answer.apply(method, args);
			// A proxy whose handler returns null for a primitive boolean would throw
			// NullPointerException, so null is turned into false here.
			return result == null && method.getReturnType() == boolean.class ? false : result;
		}));
	}

	@Test
	void scopeOnGeneratedModel(@TempDir Path storage) throws Exception {
		// The property is set before the host starts, and it is cleared in the finally block so
		// the other tests never see it.
		System.setProperty(StrategyHint.FORCE_LOAD_ENTIRE_SCOPE_PROPERTY, "true");
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			// the product's default authority provider, its scope filter and its dynamic loading
			List<Object> whitelistCheck = new ArrayList<>();
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put("authorityProviderID", "defaultAuthorityProvider");
			host.context().registerService(IAuthorityProvider.class,
					stub(IAuthorityProvider.class, (method, args) -> method.getName().equals("setEnableWhitelistCheckMode") && whitelistCheck.add(args[0])), properties);
			// The identity filter is registered so the test can check that the access filters
			// contain it only while no scope is active.
			IScopeFilter filter = object -> object;
			host.context().registerService(IScopeFilter.class, filter, null);
			// Reports dynamic loading as activated, and answers false to every other boolean
			// question.
			IModelAccessSupportKnowledge knowledge = stub(IModelAccessSupportKnowledge.class, (method, args) -> method.getName().equals("isDynamicLoadActivated"));
			IDynamicLoadService loader = stub(IDynamicLoadService.class, (method, args) -> method.getReturnType() == IStatus.class ? Status.OK_STATUS : null);
			IMDFScopeHandler handler = garden(true);
			// The database stub hands out the knowledge or the loader, picked by the return type
			// of the method called.
			repository.setDatabase(stub(IMDFModelAccess.class, (method, args) -> method.getReturnType().isInstance(knowledge) ? knowledge
					: method.getReturnType().isInstance(loader) ? loader : null));

			handler.createScope("s", "north", Set.of());
			assertTrue(handler.activateScope("s").isOK());
			handler.addToActiveScope(Set.of(plot), false, true, new NullProgressMonitor());
			// Plot, bed and plant are in scope. The gardener is only a boundary, since it refers
			// to the in-scope bed.
			assertEquals("I I I B", flags());
			handler.removeFromScope(List.of(plot));
			assertEquals("- - - -", flags());
			handler.addToActiveScope(Set.of(bed), false, true, new NullProgressMonitor());
			// With the bed as the root, the plot is out of scope but marked navigable.
			assertEquals("-N I I B", flags());
			// An active scope never switched the whitelist check mode.
			assertEquals(List.of(), whitelistCheck);

			// deactivating leaves nothing in scope and switches the scope definition mode on
			assertTrue(handler.activateScope(null).isOK());
			assertEquals("- - - -", flags());
			assertEquals(List.of(true), whitelistCheck);
			assertEquals(Set.of(filter), repository.getAccessFilterProvider().getFilters());
			assertTrue(handler.isScopeDefinitionMode());

			// activating switches it off again
			assertTrue(handler.activateScope("s").isOK());
			assertEquals("-N I I B", flags());
			assertEquals(List.of(true, false), whitelistCheck);
			assertEquals(Set.of(), repository.getAccessFilterProvider().getFilters());
		} finally {
			System.clearProperty(StrategyHint.FORCE_LOAD_ENTIRE_SCOPE_PROPERTY);
		}
	}

	@Test
	void activatingAnotherScopeClearsTheFlagsOfTheOneBefore(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			IMDFScopeHandler handler = garden(false);
			// a model read from XMI without uuids
			repository.disableUUIDs();
			handler.createScope("beds", "beds", Set.of(MDFScopeRoot.create(bed)));
			handler.createScope("gardeners", "gardeners", Set.of(MDFScopeRoot.create(gardener)));
			handler.activateScope("beds");
			assertEquals("-N I I B", flags());
			handler.activateScope("gardeners");
			// The bed's earlier in-scope flag is gone. The gardener is now in scope, and the bed
			// is its boundary.
			assertEquals("- B - I", flags());
		}
	}

	@Test
	void temporaryArtifactsAreReportedForTheScopeAskedFor(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			IMDFScopeHandler handler = garden(false);
			// The bed is passed in the second set, which is what makes "beds" report artifacts in
			// the temporary scope even though "gardeners" is the active scope.
			handler.createScope("beds", "beds", Set.of(), Set.of(MDFScopeRoot.create(bed)));
			handler.createScope("gardeners", "gardeners", Set.of(MDFScopeRoot.create(gardener)));
			handler.activateScope("gardeners");
			assertTrue(handler.hasArtifactsInTemporaryScope("beds"));
			assertFalse(handler.hasArtifactsInTemporaryScope("gardeners"));
		}
	}

	@Test
	void addingToTheActiveScopeNotPermanentlyKeepsTheRootsBelow(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			IMDFScopeHandler handler = garden(false);
			handler.createScope("s", "north", Set.of(MDFScopeRoot.create(bed)));
			handler.activateScope("s");
			handler.addToActiveScope(Set.of(plot), false, false, new NullProgressMonitor());
			// Set.copyOf makes the check ignore order. The earlier root, the bed, stays in the
			// scope next to the added plot.
			assertEquals(Set.of(bed.getXMIID(), plot.getXMIID()), Set.copyOf(handler.getElementXmiIdsInScope("s")));
		}
	}
}
