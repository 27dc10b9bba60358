/*
 * Groups the boolean flags of an outermost package that hold per model sequence. Each getter hands
 * out an IOutermostPackageState whose value is read and changed through that object, not through
 * this interface. IModelSequence has a getter and setter for an instance of this interface, so
 * each sequence can carry its own set of these flags.
 */
package ru.jallezo.mdf.impl.outermost.state;

/**
 * Die Zustaende eines Outermost-Packages, die je Modell-Sequenz gelten.
 */
public interface IMDFOutermostPackageStates {

	IOutermostPackageState getChangeDocumentationEnabled();

	IOutermostPackageState getContainerTypeCheckEnabled();

	IOutermostPackageState getDisableStructuredCheckException();

	IOutermostPackageState getIsInCleanup();

	IOutermostPackageState getExtendedMoveDisabled();

	IOutermostPackageState getRecalculateLocalReuseSequences();

	IOutermostPackageState getIsCheckingReuseUnitConstraints();

	IOutermostPackageState getDisableMarkerRemovalSetting();

	IOutermostPackageState getIsAutoOrMarkerAttributeSetting();

	IOutermostPackageState getIsLockfreeAutoOrMarkerAttributeSetting();

	IOutermostPackageState getIgnoreCheckinStatesInStorageForIllegalChanges();

	IOutermostPackageState getLostTypeCheckingEnabled();

	IOutermostPackageState getEvaluateIsChangeable();

	IOutermostPackageState getDisabledInferredIdentityHandling();
}
