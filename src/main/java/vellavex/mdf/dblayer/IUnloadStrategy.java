package vellavex.mdf.dblayer;

import vellavex.mdf.MDFObjectProxy;

import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Interface for a strategy to unload MDF model objects from databases.
 *
 */
public interface IUnloadStrategy {

	/**
	 * "decendants" is spelled this way; the matching parameter elsewhere is spelled "descendants".
	 */
	public void unloadObjectsFromOutermost(final MDFOutermostPackage outermost, final Set<String> xmiIds, final Set<String> uuids, final boolean decendants);

	/**
	 * Calculates xmiids of objects that shall not be unloaded, because removing of given <code>xmiIds</code> would result in inconsistant model.
	 * This is mostly the case when for example actual creator api objects exist and for example associatedOliCms contains current xmiids.
	 *
	 * @param outermost
	 * @param xmiIds to be unloaded
	 * @param descendants indicates that also descendants shall be considered to be unloaded
	 * @return xmiids of objects to be kept
	 */
	public Set<String> calculateXMIIDsToKeep(final MDFOutermostPackage outermost, final Set<String> xmiIds, final boolean descendants);

	/**
	 * Does the dynamic unloading of database objects.
	 *
	 * @param xmiIdsToUnload
	 * @param outermost
	 * @param proxies
	 * @param uuidsToUnload
	 * @param xmiIdsToKeep
	 * @param uuidsToKeep
	 */
	public void unload(Set<String> xmiIdsToUnload, MDFOutermostPackage outermost, Map<String, MDFObjectProxy> proxies, Set<String> uuidsToUnload, Set<String> xmiIdsToKeep, Set<String> uuidsToKeep);

	/**
	 * Replaces the loaded artifacts by proxies, keeping the ones with the given XMI ids.
	 * 
	 * @param proxies proxies made before, by XMI id, to use instead of new ones; may be null
	 */
	public void replaceArtifactsWithProxies(Set<MDFObject> artifacts, MDFOutermostPackage outermost, Set<String> xmiIdsToKeep,
			Map<String, MDFObjectProxy> proxies);
}
