package vellavex.utilities.tests;

/**
 * Tells the code whether it runs inside a test, and in which kind of test.
 */
public final class TestRunInfo
{
	/**
	 * Key of the test run information that marks a scope definition mode test without scope.
	 */
	public static final String SCOPELESS_DEFINITION_MODE_TEST = "scopelessDefinitionModeTest";

	private TestRunInfo()
	{
		// static helpers only
	}

	/**
	 * @return true if the code runs in a test case
	 */
	public static boolean isTestCaseRun()
	{
		// The full name is needed because the test environment class has the same simple name as
		// this one.
		return vi.testenv.nodsl.base.util.info.TestRunInfo.isTestCaseRun();
	}

	/**
	 * @return true if the running test asks for the scope definition mode without a scope
	 */
	public static boolean isScopelessDefinitionModeTest()
	{
		// A missing value becomes the text "null" and so reads as false. Only a value whose text
		// is "true", in any case, switches the mode on. Outside a test case the value is not
		// looked up.
		return isTestCaseRun() && Boolean.parseBoolean(
				String.valueOf(vi.testenv.nodsl.base.util.info.TestRunInfo.getAdditionalInformationForKey(SCOPELESS_DEFINITION_MODE_TEST)));
	}
}
