/*
 * Stores the mapping from branch uuid to branch name in "branches.ser", using the reading and
 * delta-writing logic of AbstractMappingHandler. Each mapping that is read is registered with the
 * outermost package. Before a delta is written, entries whose name is "-" are dropped.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IBranchNameHandler;

public class BranchNameHandler extends AbstractMappingHandler implements IBranchNameHandler {
	private IInternalMDFOutermostPackage _outermost;

	public BranchNameHandler(final Path file, final IInternalMDFOutermostPackage outermost) {
		super(file.resolve("branches.ser"));

		_outermost = outermost;
	}

	/**
	 * Requires the outermost package to be an MDFOutermostPackageImpl; any other implementation
	 * fails with ClassCastException.
	 */
	@Override
	protected void handleMapping(String branchId, String branchName) {
		((MDFOutermostPackageImpl) _outermost).addBranchNameInternal(branchId, branchName);
	}

	@Override
	protected List<Pair<String, String>> getRelevantEntries(Map<String, String> uuidToBranchName) {
		List<Pair<String, String>> branchUuidsAndNames = new ArrayList<>();

		for (Map.Entry<String, String> uuidToName : uuidToBranchName.entrySet()) {
			// "-" serves as a placeholder name. Such entries are not returned, so for example
			// {a=main, b=-} yields only (a, main).
			if (!Objects.equals(uuidToName.getValue(), "-")) {
				branchUuidsAndNames.add(new Pair<>(uuidToName.getKey(), uuidToName.getValue()));
			}
		}

		return branchUuidsAndNames;
	}

	@Override
	public void readBranches() {
		readMapping();
	}

	@Override
	public void writeDeltaBranchNames(Map<String, String> uuidToBranchName) throws IOException {
		writeDeltaMappings(uuidToBranchName);
	}

	public void streamAllBranches(OutputStream stream) {
		streamAllMappings(stream);
	}
}
