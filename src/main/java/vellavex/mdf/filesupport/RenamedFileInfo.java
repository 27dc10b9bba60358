/*
 * Records one rename as the renamed file with its old and new names, none of which change after
 * construction. Equality and hashing are based on all three values, so equal records collapse to
 * one entry in hash-based collections.
 */
package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile2;

/**
 * Infos about a renamed file.
 *
 */
public class RenamedFileInfo {

	private MDFFile2 renamedFile;
	private String oldName;
	private String newName;
	
	public RenamedFileInfo(MDFFile2 renamedFile, String oldName, String newName) {
		this.renamedFile = renamedFile;
		this.oldName = oldName;
		this.newName = newName;
	}

	public MDFFile2 getRenamedFile() {
		return renamedFile;
	}
	
	public String getOldName() {
		return oldName;
	}
	
	public String getNewName() {
		return newName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds newName, oldName, then renamedFile into the hash, with null counting as 0; with
		// all three null the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((newName == null) ? 0 : newName.hashCode());
		result = prime * result + ((oldName == null) ? 0 : oldName.hashCode());
		result = prime * result + ((renamedFile == null) ? 0 : renamedFile.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		RenamedFileInfo other = (RenamedFileInfo) obj;
		if (newName == null) {
			if (other.newName != null)
				return false;
		} else if (!newName.equals(other.newName))
			return false;
		if (oldName == null) {
			if (other.oldName != null)
				return false;
		} else if (!oldName.equals(other.oldName))
			return false;
		// Compares the files with their own equals, matching the hashCode used above.
		if (renamedFile == null) {
			if (other.renamedFile != null)
				return false;
		} else if (!renamedFile.equals(other.renamedFile))
			return false;
		return true;
	}
	
	
}
