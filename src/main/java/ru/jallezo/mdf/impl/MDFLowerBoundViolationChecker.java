/*
 * Finds and reports violated lower bounds for objects recorded in an outermost package's write
 * state. getLowerBoundViolations reads the write state's map from objects to relation infos. It
 * skips removed objects and keeps each object and relation pair that LowerBoundViolationUtil
 * flags. execute takes such a list and, when it is non-empty, first posts an error summary to the
 * info service and then throws MDFLowerBoundViolationException with that same list. The summary
 * groups relation names by object, so each object gets one detail row.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.exception.MDFLowerBoundViolationException;
import vellavex.mdf.util.MDFObjectRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.consistencycheck.LowerBoundViolationUtil;

public class MDFLowerBoundViolationChecker {

	/**
	 * An empty list returns with no side effects. Otherwise the post runs before the throw, so the
	 * summary is posted even though the caller receives the exception.
	 */
	public static void execute(List<MDFObjectRelation> invalidMDFArtifacts) {
		if (!invalidMDFArtifacts.isEmpty()) {
			/*
			 * Post a notification to the Information View containing
			 * all elements whose lower bound is violated.
			 */
			postToInfoView(invalidMDFArtifacts);
			throw new MDFLowerBoundViolationException(invalidMDFArtifacts);
		}
	}

	private static void postToInfoView(
			List<MDFObjectRelation> invalidMDFArtifacts) {

		IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();
		// Without an info service nothing is posted, but execute still throws afterwards.
		if (infoService == null) {
			return;
		}

		IMDFInfoModelFactory infoModelFactory = MDFInfoServiceFactory
				.getInfoModelFactory();

		IInformation information = infoModelFactory.createInformation(
				Messages.getString("MDFLowerBoundViolationChecker.infoview.title"), LogLevel.ERROR); //$NON-NLS-1$

		/*
		 * Add an information entry with a detail page.
		 */
		IInformationEntry informationEntry = infoModelFactory
				.createInformationEntry(Messages
						.getString("MDFLowerBoundViolationChecker.infoview.artifactsentry"), LogLevel.ERROR); //$NON-NLS-1$

		information.addChildInformationEntry(informationEntry);

		IDetailPage detailPage = infoModelFactory.createAndAddDetailPage(
				informationEntry, true);

		/* Create a column for object references. */
		IColumn artifactColumn = infoModelFactory
				.createAndAddColumn(
						detailPage,
						Messages.getString("MDFLowerBoundViolationChecker.infoview.artifactcolumn"), 100); //$NON-NLS-1$
		IColumn descColumn = infoModelFactory
				.createAndAddColumn(
						detailPage,
						Messages.getString("MDFLowerBoundViolationChecker.infoview.desccolumn"), 700); //$NON-NLS-1$

		// The list keeps objects in first-seen order while the HashMap groups their relation
		// names, because iterating the HashMap alone would not keep the input order.
		List<MDFObject> artifacts = new ArrayList<>();
		Map<MDFObject, List<String>> relInfosMap = new HashMap<>();
		for (MDFObjectRelation relationChange : invalidMDFArtifacts) {
			MDFObject mdfObject = relationChange.getMDFObject();
			MDFRelationInfo relationInfo = relationChange.getRelationInfo();
			List<String> infos = relInfosMap.computeIfAbsent(mdfObject,
					m -> new ArrayList<>());
			// Each pair adds one name, so the same relation listed twice for one object appears
			// twice in the joined text.
			infos.add(mdfObject.refNLSName(relationInfo.getName()));
			// one detail entry per object
			if (infos.size() == 1) {
				artifacts.add(mdfObject);
			}
		}

		for (MDFObject mdfObject : artifacts) {
			List<String> relInfos = relInfosMap.get(mdfObject);
			String relationsName = String.join(",", relInfos); //$NON-NLS-1$
			IDetailEntry detailEntry = infoModelFactory
					.createAndAddDetailEntry(detailPage);
			infoModelFactory.createAndAddRefObjectReferenceCell(mdfObject,
					detailEntry, artifactColumn);

			/* Add the relation name as description text to each detail entry. */
			infoModelFactory
					.createAndAddTextDetailCell(
							Messages.getString(
									"MDFLowerBoundViolationChecker.infoview.errormessage", relationsName), //$NON-NLS-1$
							detailEntry, descColumn);
		}

		infoService.postInformation(information, true);
	}

	/**
	 * Check lower bounds for the MDFObject with registered relations.
	 */
	private static void checkLowerBoundsFor(MDFObject mdfObject,
			Collection<MDFRelationInfo> relInfos,
			List<MDFObjectRelation> invalidMDFArtifacts) {
		// A removed object adds nothing to the result, even when its relations would fail the
		// check.
		if (mdfObject.mdfIsRemoved()) { // skip removed objects
			return;
		}

		for (MDFRelationInfo relationInfo : relInfos) {
			if (LowerBoundViolationUtil.hasLowerBoundViolation(mdfObject,
					relationInfo, true)) {
				invalidMDFArtifacts.add(new MDFObjectRelation(mdfObject,
						relationInfo));
			}
		}
	}

	/**
	 * The outermost package must be an MDFOutermostPackageImpl, since the cast to reach its write
	 * state fails for any other implementation. Violations are appended in the write-state map's
	 * iteration order.
	 */
	protected static List<MDFObjectRelation> getLowerBoundViolations(
			IInternalMDFOutermostPackage outermost) {
		List<MDFObjectRelation> invalidMDFArtifacts = new ArrayList<>();
		for (Map.Entry<MDFObject, Collection<MDFRelationInfo>> entry : ((MDFOutermostPackageImpl) outermost)
				.getWriteState()
				.getLowerBoundViolation()
				.entrySet()) {
			MDFObject mdfObject = entry.getKey();
			Collection<MDFRelationInfo> relInfos = entry.getValue();
			checkLowerBoundsFor(mdfObject, relInfos, invalidMDFArtifacts);
		}
		return invalidMDFArtifacts;
	}
}
