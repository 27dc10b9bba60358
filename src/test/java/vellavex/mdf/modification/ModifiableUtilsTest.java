/*
 * Creates a MofPackage in a fresh in-memory MOFModelPackageImpl and checks that ModifiableUtils
 * reports write access and editable content and context. It also checks that MDFAccessUtility
 * grants write access with authority "w" and reports no missing read access.
 */
package vellavex.mdf.modification;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jmi.model.MofPackage;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Objects of a local MOF model are modifiable, with write and read access. */
class ModifiableUtilsTest {

	@Test
	void objectOfALocalModelIsEditable() {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		MofPackage pkg = model.getMofPackage().createMofPackage();
		assertTrue(ModifiableUtils.getModifiableState(pkg).contains(ModifiableState.WRITE_ACCESS));
		assertTrue(ModifiableUtils.isEditableContent(pkg));
		assertTrue(ModifiableUtils.isEditableContext(pkg));
		assertTrue(MDFAccessUtility.hasWriteAccessWithAuthority(pkg, "w"));
		assertFalse(MDFAccessUtility.lacksReadAccess(pkg));
	}
}
