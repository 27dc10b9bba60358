package vellavex.mdf.scope;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A class representing a scope root. A scope root holds an xmiid and an uuid.
 * MDFScope always uses sets of scope Roots.
 * 
 *
 */
public class MDFScopeRoot implements Serializable {

	private static final long serialVersionUID = 3483000679067259173L;
	private String _uuid;
	private String _xmiid;

	/**
	 * Setter for Uuid field
	 * @param uuid
	 */
	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	/**
	 * Mutable; safe in hash sets only because the hash code does not depend on this field.
	 */
	public void setXmiid(String xmiid) {
		_xmiid = xmiid;
	}

	public MDFScopeRoot(String uuid, String xmiid) {
		super();
		_uuid = uuid;
		_xmiid = xmiid;
	}

	/**
	 * @return uuid
	 */
	public String getUuid() {
		return _uuid;
	}

	/**
	 * @return xmiid
	 */
	public String getXmiid() {
		return _xmiid;
	}

	/**
	 * Duplicate XMI ids among different roots become a single entry here.
	 */
	public static Set<java.lang.String> getXmiids(Set<MDFScopeRoot> scopeRoots) {
		return scopeRoots.stream().map(x -> x.getXmiid()).collect(Collectors.toSet());
	}

	public static Set<java.lang.String> getUuids(Set<MDFScopeRoot> scopeRoots) {
		return scopeRoots.stream().map(x -> x.getUuid()).collect(Collectors.toSet());
	}
	
	public static MDFScopeRoot create(MDFObject obj) {
		return new MDFScopeRoot(obj.getUUID(), obj.getXMIID());
	}

	/**
	 * Each call creates new instances; roots with equal uuid and xmiid become a single set entry.
	 */
	public static Set<MDFScopeRoot> create(MDFObject... value) {
		Set<MDFScopeRoot> rv = new HashSet<>();
		
		for (MDFObject v : value)
			rv.add(new MDFScopeRoot(v.getUUID(), v.getXMIID()));
		
		return rv;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MDFScopeRoot other = (MDFScopeRoot) o;
		return Objects.equals(_uuid, other._uuid) && Objects.equals(_xmiid, other._xmiid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_uuid);
	}

	@Override
	public String toString() {
		return "[_uuid=" + _uuid + ", _xmiid=" + _xmiid + "]";
	}

}
