/*
 * Gathers every `IModelConsistencyCheck` component bound through OSGi Declarative Services into a
 * synchronized list and runs them over a package. Each run works on a snapshot of that list, so
 * checks bound or unbound during a run do not affect it. With several checks, ignored types and
 * checks whose required flags overlap the invalid flags are skipped. The remaining statuses are
 * merged into one `MultiStatus` whose severity is ERROR if any child is not OK.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

@Keep
@KeepPublicProtectedClassMembers
@Component
public class ConsistencyCheckService implements IConsistencyCheckService
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck, Collection<ConsistencyCheckTypeEnum> checksToIgnore, int invalidFlags)
	{
		final List<IModelConsistencyCheck> services = new ArrayList<>(10);
		// Copying under the list's own lock gives a consistent snapshot while dynamic bind and
		// unbind calls may run concurrently.
		synchronized (_consistencyChecks)
		{
			services.addAll(_consistencyChecks);
		}
		// When no check is bound at all, the result is an informational status rather than an
		// error.
		if (services.isEmpty())
		{
			return new ConsistencyCheckStatus(Messages.getString("ConsistencyCheckService.info.noChecksDefined")); //$NON-NLS-1$
		} else if (services.size() == 1)
		{
			// A single bound check's status is returned directly as the result.
			return services.get(0).checkConsistency(outermostToCheck);
		} else
		{
			boolean error = false;
			List<IStatus> checkStatus = new ArrayList<>();
			for (IModelConsistencyCheck checkService : services)
			{
				// A check is skipped when its type is in `checksToIgnore` or when any of its
				// required bits is set in `invalidFlags`. For example, required 0b010 with invalid
				// 0b110 gives a nonzero result, so the check is skipped. A check requiring 0 is
				// never skipped by flags.
				if ((checksToIgnore != null && checksToIgnore.contains(checkService.getType())) || (invalidFlags & checkService.getRequiredFlags()) != 0)
				{
					// Skip ignored checks and checks requiring an invalid flag
					continue;
				}
				IStatus checkConsistency = checkService.checkConsistency(outermostToCheck);
				if (!checkConsistency.isOK())
				{
					error = true;
				}
				checkStatus.add(checkConsistency);
			}
			MultiStatus result = null;
			// The OK branch uses an empty message because no check failed. The ERROR branch
			// carries the service title.
			if (error)
			{
				result = new MultiStatus("vellavex.mdf", IStatus.ERROR, //$NON-NLS-1$
						Messages.getString("ConsistencyCheckService.status.title"), null); //$NON-NLS-1$
			} else
			{
				result = new MultiStatus("vellavex.mdf", IStatus.OK, //$NON-NLS-1$
						"", null); //$NON-NLS-1$
			}
			for (IStatus status : checkStatus)
				result.add(status);
			return result;
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck)
	{
		// A null ignore collection and zero flags mean no check is skipped.
		return checkConsistency(outermostToCheck, null, 0);
	}

	private List<IModelConsistencyCheck> _consistencyChecks = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Dynamic multiple cardinality means bind and unbind may be called at any time during the
	 * component's life. This is why the list is synchronized and why runs use a copy.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindIModelConsistencyCheck(IModelConsistencyCheck consistencyChecks)
	{
		_consistencyChecks.add(consistencyChecks);
	}

	public void unbindIModelConsistencyCheck(IModelConsistencyCheck consistencyChecks)
	{
		_consistencyChecks.remove(consistencyChecks);
	}
}
