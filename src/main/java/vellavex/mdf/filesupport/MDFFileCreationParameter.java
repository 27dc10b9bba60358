/*
 * Carries the inputs for creating one file object: a parent RefObject, a class, an optional role,
 * a name and an original path and file name. All values are set once in a constructor and only
 * read back through the getters.
 */
package vellavex.mdf.filesupport;

import javax.jmi.reflect.RefObject;

/**
 * A super simple struct class for passing file creation parameters and requests.
 *
 */
public class MDFFileCreationParameter {

    private RefObject parent;
    private Class<?> clazz;
    private String originalPathAndFileName;
    private String _name;
    /**
     * Stays null when the four-argument constructor is used.
     */
    private String _role;
    
    /**
     * Constructor without a role.
     */
    public MDFFileCreationParameter(RefObject parent, Class clazz, String name, String originalPathAndFileName)
    {
    	// Delegates with a null role, so getRole returns null for objects built this way.
    	this(parent, clazz, null, name, originalPathAndFileName);
    }
    
    public MDFFileCreationParameter(RefObject parent, Class clazz, String role, String name, String originalPathAndFileName)
	{
		this.parent = parent;
		this.clazz = clazz;
		this._role = role;
		this._name = name;
		this.originalPathAndFileName = originalPathAndFileName;
	}

	public RefObject getParent() {
		return parent;
	}
	public Class getClazz() {
		return clazz;
	}
	public String getRole() {
		return _role;
	}
	public String getOrigialPathAndFileName() {
		return originalPathAndFileName;
	}
	public String getName() {
		return _name;
	}
	
}
