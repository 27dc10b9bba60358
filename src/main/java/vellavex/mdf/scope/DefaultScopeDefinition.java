/*
 * Read-only pair of an xmiid and its removable flag; AbstractMDFScopeHandler reads only the xmiid
 * when seeding new scopes.
 */
package vellavex.mdf.scope;

public class DefaultScopeDefinition {
    private String _xmiid;
    private boolean removable;

    public DefaultScopeDefinition(String xmiid, boolean removable) {
        _xmiid = xmiid;
        this.removable = removable;
    }

    public String getXmiid() {
        return _xmiid;
    }

    public boolean isRemovable() {
        return removable;
    }
}
