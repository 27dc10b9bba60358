/*
 * Stand-in for the maker's outside library vi.testenv (test environment information); not the
 * original code. A test run is announced by the system property "vi.testenv.testCaseRun=true";
 * a running JUnit 5 test is recognized on the call stack; additional information comes from system
 * properties "vi.testenv.info.<key>".
 */
package vi.testenv.nodsl.base.util.info;

/**
 * Tells the code whether it runs inside a test.
 */
public final class TestRunInfo
{
    /** System property that marks the whole run as a test run. */
    public static final String TEST_CASE_RUN_PROPERTY = "vi.testenv.testCaseRun";

    /** Prefix of the system properties that carry additional information of the test run. */
    public static final String ADDITIONAL_INFORMATION_PREFIX = "vi.testenv.info.";

    private TestRunInfo()
    {
    }

    /**
     * @return true if the run is marked as a test run
     */
    public static boolean isTestCaseRun()
    {
        return Boolean.getBoolean(TEST_CASE_RUN_PROPERTY);
    }

    /**
     * @return true if the JUnit 5 platform is on the call stack of the current thread
     */
    public static boolean isJUnit5TestExecuting()
    {
        for (StackTraceElement element : Thread.currentThread().getStackTrace())
        {
            if (element.getClassName().startsWith("org.junit.platform."))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the additional information of the test run for the key, or null if there is none
     */
    public static Object getAdditionalInformationForKey(String key)
    {
        return System.getProperty(ADDITIONAL_INFORMATION_PREFIX + key);
    }
}
