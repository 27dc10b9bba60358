package almeRel;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.elredor.generalStore.utilities.GProgressMonitor;

/**
 * The progress monitor used when the caller gives none: it reports nothing but can be cancelled.
 */
public class DefaultProgressMonitor extends NullProgressMonitor implements GProgressMonitor
{
}
