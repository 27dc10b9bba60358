/*
 * Gives default MDFObject behaviour to subclasses: the status queries answer false and every
 * status setter ignores its argument, so a subclass overrides only the states it really tracks.
 */
package ru.jallezo.mdf.ext;

public abstract class AbstractMDFObject implements MDFObject {
    public boolean isIllegalModelChanges() {
        return false;
    }
    
    public void setIllegalModelChangesStatus(boolean status) {
    	// nothing
    }
    
	public void setCheckoutStatus(boolean status) {
		// nothing
	}

	public void setNewestRevisionStatus(boolean status) {
		// nothing	
	}	
	
	public void setDBCheckoutStatus(boolean status) {
		// nothing	
	}	    	
    
	public boolean isScheduledForRemove() {
		return false;
	}

	public boolean mdfIsRecreatedLocally() {
		return false;
	}
}
