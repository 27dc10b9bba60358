package vellavex.mdf.filesupport;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Environment for in operation checking for newer documents.
 *
 */
public class InOperationCheckForNewDocumentsEnvironment extends CheckForNewerDocumentsEnvironment {

    /**
     * Constructor.
     * @param subDiagramFiles the files of interest
     */
    public <T> InOperationCheckForNewDocumentsEnvironment(Collection<T> subDiagramFiles) {
        // Marks the check as running inside the operation history.
        super(subDiagramFiles, CheckForNewerDocumentsEnvironment.EXEC_KIND.IN_OPERATION_HISTORY);
    }

    /**
     *
     * Constructor.
     * @param from the files to check for newer.
     */
    public InOperationCheckForNewDocumentsEnvironment(MDFOutermostPackage from) {
        // Marks the check as running inside the operation history.
        super(from, CheckForNewerDocumentsEnvironment.EXEC_KIND.IN_OPERATION_HISTORY);
    }


}
