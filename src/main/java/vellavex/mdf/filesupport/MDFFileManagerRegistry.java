package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Registry for all file managers
 *
 */
public class MDFFileManagerRegistry
{
    public static final String FILE_MANAGER = "FileManager";
    public static final String FILE_MANAGER_NONSEGREGATING = "NonSegregatingFileManager";
    
    /**
     * Caches the managers by id for all callers. It is only accessed inside the synchronized
     * getFileManager.
     */
    private static Map<String, IMDFFileManager> fileManagers = new HashMap<String, IMDFFileManager>();    
    
    /**
     * Utility method to find file manager from bundle context or cache
     * 
     * @return IMDFFileManager
     */
    public static final synchronized IMDFFileManager getFileManager( String fileManagerId ) 
    {
        // Return file manager if in cache
        if( fileManagers.containsKey( fileManagerId ) )
        {
            // When an id is cached, it is returned without asking the service registry again.
            return fileManagers.get( fileManagerId );
        }

        // Get bundle context to find file manager
        MDFActivator activator = MDFActivator.getDefault();
        if ( activator == null )
        {
            // Returns null when the activator is not available, for example if the bundle is not
            // started.
            return null;
        }

        BundleContext bc = activator.getBundle().getBundleContext();
        try
        {

            // A null filter selects every service registered under the interface name.
            ServiceReference[] references = bc.getServiceReferences( IMDFFileManager.class.getName(), null );
             
            if( references == null || references.length == 0 )
            {
                Log.warning( "currently no service registered for {0}", new Object[] { IMDFFileManager.class.getName() } );
                return null; 
            }

            // Create map for ranking to select the manager with highest ranking per id.
            Map<String, Integer> ranking = new HashMap<String, Integer>();
            for( ServiceReference ref : references )
            {            
                // Every reference is resolved, so the cache is filled for all ids, not only for
                // the id that was requested.
                IMDFFileManager manager = ( IMDFFileManager ) bc.getService( ref );
                String id = manager.getId();
               
                Object oRank = ref.getProperty( Constants.SERVICE_RANKING );
                // A missing ranking counts as 0. A ranking value that is not an integer causes a
                // NumberFormatException.
                int rank = Integer.parseInt( oRank != null ? oRank.toString() : "0" );
                
                // Only warns here. Replacing the entry is decided by the ranking below.
                if( fileManagers.containsKey( id ) )
                {
                    Log.warning( "Multiple file managers with same ID are registered", new Object[0] );
                }

                //if ranking information available check if it is better than ranking of already registered manager with same name.
                if( ranking.containsKey( id ) && ranking.get( id ) < rank || !ranking.containsKey( id ) )
                {
                    fileManagers.put( id, manager );
                    ranking.put( id, rank );
                }
            }
            
            // Returns null when no registered manager has the requested id. A missing id is not
            // cached, so it is looked up again on every call.
            return fileManagers.get( fileManagerId );            
        }
        catch( InvalidSyntaxException e )
        {
            Log.logException( "An error occured while reading file manager", e, new Object[0] );
        }
        
        return null;
    }
}
