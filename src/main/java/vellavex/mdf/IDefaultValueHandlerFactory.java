package vellavex.mdf;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Die Schnittstelle <code>IDefaultValueHandlerFactory</code> dient zum Erzeugen von
 * {@link IDefaultValueHandler DefaultValueHandlern} eines Metamodells.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IDefaultValueHandlerFactory {

	/**
	 * Liefert den zum übergebenen Outermost gehörenden {@link IDefaultValueHandler}.
	 * @param outermostPackage
	 * 		das Outermost, für das der DefaultValueHandler erzeugt wird
	 * @return
	 * 		der {@link IDefaultValueHandler}, der mit dem übergebenen Outermost assoziiert ist
	 */
	public IDefaultValueHandler createDefaultValueHandler(MDFOutermostPackage outermostPackage);

	/**
	 * Liefert den Identifier des Metamodells, zu dem diese Factory passt.
	 * @return
	 * 		der Identifier des assoziierten Metamodells.
	 */
	public String getMetamodelIdentifier();
}
