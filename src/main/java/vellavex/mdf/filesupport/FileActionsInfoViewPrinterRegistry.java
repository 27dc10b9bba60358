package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;

/**
 * Keeps the printer that shows the results of file actions (imports) to the user, e.g. in an
 * information view. Until a user interface registers one, the results are written to the log.
 */
public final class FileActionsInfoViewPrinterRegistry
{
	/**
	 * Shows the results of file actions.
	 */
	public interface IResultPrinter
	{
		/**
		 * Called with the result of a file import; the log printer writes it to the log as the
		 * only argument of the message.
		 */
		void printFileImportResult(FileImportResult result);

		/**
		 * Called with the result of a rich text import; the log printer writes it to the log the
		 * same way as a file import.
		 */
		void printRichTextImportResult(RichTextImportResult result);

		/**
		 * Asks the user again whether managed files are imported, even if the user chose to be
		 * asked no more.
		 */
		void resetShowFileActionQuestionWithToggle();
	}

	/**
	 * Writes the results to the log.
	 */
	private static final class LogResultPrinter implements IResultPrinter
	{
		@Override
		public void printFileImportResult(final FileImportResult result)
		{
			// The result is the single argument that fills the {0} placeholder of the message.
			Log.printInfoText("File import: {0}", new Object[] { result });
		}

		@Override
		public void printRichTextImportResult(final RichTextImportResult result)
		{
			Log.printInfoText("Rich text import: {0}", new Object[] { result });
		}

		@Override
		public void resetShowFileActionQuestionWithToggle()
		{
			// the log printer asks no questions, so there is no choice to reset
		}
	}

	/**
	 * Volatile, so a printer set by one thread is seen by threads that read it later without
	 * locking. It starts as the log printer, so the field is never null before a user interface
	 * registers one.
	 */
	private static volatile IResultPrinter _printer = new LogResultPrinter();

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private FileActionsInfoViewPrinterRegistry()
	{
	}

	/**
	 * @return the registered printer, or the log printer if none is registered
	 */
	public static IResultPrinter getResultPriniter()
	{
		// Callers need no null check: the field starts as a log printer and setResultPrinter never
		// stores null.
		return _printer;
	}

	/**
	 * Registers the printer of a user interface; <code>null</code> goes back to the log printer.
	 */
	public static void setResultPrinter(final IResultPrinter printer)
	{
		// A new log printer is made on each reset; it keeps no state, so it behaves the same as
		// the first one. This is a single volatile write, so when two threads set a printer at
		// once, the last write wins.
		_printer = printer != null ? printer : new LogResultPrinter();
	}
}
