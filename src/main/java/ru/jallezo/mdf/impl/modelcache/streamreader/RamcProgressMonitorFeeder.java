/*
 * Reports loading progress to an Eclipse progress monitor. The constructor opens a task sized by
 * the total artifact count, each created artifact advances it by one, and postMerge ends it.
 * Relation events are ignored.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.log.progress.Progress;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

public class RamcProgressMonitorFeeder implements IReadModelListener
{
	private IProgressMonitor _monitor;
	private int _totalArtifacts;
	private int _createdArtifacts;

	public RamcProgressMonitorFeeder(IProgressMonitor monitor, int totalArtifacts)
	{
		_monitor = Progress.convertToChildProgress(monitor);
		_totalArtifacts = totalArtifacts;
		_monitor.beginTask(Messages.getString("RamcProgressMonitorFeeder.progress"), totalArtifacts);
	}

	@Override
	public void relationCreated(MDFRelationInfo relationInfo, String sourceXmiid, String targetXmiid, int position, boolean isProxy)
	{
		// Do nothing
	}

	@Override
	public void artifactCreated(MDFObject obj)
	{
		_createdArtifacts++;
		_monitor.worked(1);
		// Example: with 2500 total, the subtask text shows at 1000, 2000 and 2500. With fewer than
		// 1000 total, it updates on every artifact.
		if (_createdArtifacts % 1000 == 0 || _createdArtifacts == _totalArtifacts || _totalArtifacts < 1000)
		{
			_monitor.subTask(Messages.getString("RamcProgressMonitorFeeder.LoadedArtifacts", _createdArtifacts, _totalArtifacts)); //$NON-NLS-1$
		}
	}
	@Override
	public void postMerge()
	{
		_monitor.done();
	}
}
