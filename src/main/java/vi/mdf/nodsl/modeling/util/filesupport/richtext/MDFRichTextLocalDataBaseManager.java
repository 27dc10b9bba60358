package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.hsqldb.jdbc.JDBCDriver;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.utilities.Pair;

/**
 * The local rich text database of a rich text workspace directory: an HSQLDB file database that
 * keeps the files of each rich text (content.xml, richtext.properties, pictures, HTML preview
 * files) by rich text UUID and file name, with a deletion-candidate mark per rich text.
 * <p>
 * One connection per database stays open until {@link #closeConnection(File)}; it does not commit
 * by itself. {@link #getConnectionToRichTextDataBase(File)} gives the connection to one thread at a
 * time (the same thread may take it again); closing the returned handle hands it on.
 */
public final class MDFRichTextLocalDataBaseManager
{
	/** Name of the database in the workspace directory (the files are named after it). */
	private static final String DB_NAME = "richtextDB";

	/** The files that make up a rich text database in its directory. */
	public static final Set<String> RICHTEXT_DB_FILE_NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			DB_NAME + ".properties", DB_NAME + ".script", DB_NAME + ".data", DB_NAME + ".log", DB_NAME + ".lobs", DB_NAME + ".backup")));

	private static final String TABLE = "RICHTEXT_FILES";

	/**
	 * The key allows one row per file name and rich text, so an insert of an existing name fails;
	 * insertFileInRichTextDB deletes first.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
			+ " (RICHTEXT_ID VARCHAR(256) NOT NULL, FILE_NAME VARCHAR(1024) NOT NULL, CONTENT BLOB, HTML_PREVIEW BOOLEAN DEFAULT FALSE NOT NULL,"
			+ " DELETION_CANDIDATE BOOLEAN DEFAULT FALSE NOT NULL, PRIMARY KEY (RICHTEXT_ID, FILE_NAME))";

	/**
	 * A stored file always starts without the deletion-candidate mark.
	 */
	private static final String INSERT_FILE = "INSERT INTO " + TABLE
			+ " (RICHTEXT_ID, FILE_NAME, CONTENT, HTML_PREVIEW, DELETION_CANDIDATE) VALUES (?, ?, ?, ?, FALSE)";

	private static final String DELETE_FILE = "DELETE FROM " + TABLE + " WHERE RICHTEXT_ID = ? AND FILE_NAME = ?";

	private static final String DELETE_RICHTEXT = "DELETE FROM " + TABLE + " WHERE RICHTEXT_ID = ?";

	private static final String DELETE_HTML_PREVIEW_FILES = "DELETE FROM " + TABLE + " WHERE RICHTEXT_ID = ? AND HTML_PREVIEW = TRUE";

	private static final String DELETE_ALL_DELETION_CANDIDATES = "DELETE FROM " + TABLE + " WHERE DELETION_CANDIDATE = TRUE";

	private static final String SELECT_FILES = "SELECT FILE_NAME, CONTENT FROM " + TABLE + " WHERE RICHTEXT_ID = ? AND HTML_PREVIEW = ?";

	private static final String SELECT_ALL_FILES = "SELECT FILE_NAME, CONTENT, HTML_PREVIEW FROM " + TABLE + " WHERE RICHTEXT_ID = ?";

	private static final String SELECT_SINGLE_FILE = "SELECT CONTENT FROM " + TABLE + " WHERE RICHTEXT_ID = ? AND FILE_NAME = ?";

	private static final String SELECT_ALL_RICHTEXT_IDS = "SELECT DISTINCT RICHTEXT_ID FROM " + TABLE;

	private static final String SELECT_DELETION_CANDIDATE_IDS = "SELECT DISTINCT RICHTEXT_ID FROM " + TABLE + " WHERE DELETION_CANDIDATE = TRUE";

	private static final String COUNT_RICHTEXTS = "SELECT COUNT(DISTINCT RICHTEXT_ID) FROM " + TABLE;

	private static final String COUNT_FILES_OF_RICHTEXT = "SELECT COUNT(*) FROM " + TABLE + " WHERE RICHTEXT_ID = ?";

	/**
	 * Sets the mark on every row of the rich text; an id without rows changes nothing and raises
	 * no error.
	 */
	private static final String SET_DELETION_CANDIDATE = "UPDATE " + TABLE + " SET DELETION_CANDIDATE = ? WHERE RICHTEXT_ID = ?";

	/** The open databases, by canonical directory. */
	private static final Map<File, Database> DATABASES = new HashMap<>();

	private MDFRichTextLocalDataBaseManager()
	{
	}

	/**
	 * The connection to a rich text database for the time of a try-with-resources block. The
	 * connection itself stays open; {@link #close()} hands it on to the next user.
	 */
	public static final class MDFRichTextManagerAutoCloseable implements AutoCloseable
	{
		private final Database _database;

		/**
		 * Guards against a second unlock, which would throw, or drop a hold that an outer use of
		 * the same thread still owns.
		 */
		private boolean _closed;

		private MDFRichTextManagerAutoCloseable(Database database)
		{
			_database = database;
		}

		/**
		 * Use the connection only while this handle is open; after close, another thread may get
		 * it.
		 */
		public Connection getConnection()
		{
			return _database._connection;
		}

		@Override
		public void close()
		{
			if (!_closed)
			{
				_closed = true;
				// Must run in the thread that got the handle; ReentrantLock throws
				// IllegalMonitorStateException for any other thread.
				_database._lock.unlock();
			}
		}
	}

	/** An open database: its connection and the lock that gives it to one thread at a time. */
	private static final class Database
	{
		private final ReentrantLock _lock = new ReentrantLock();

		/**
		 * Read and written only by the thread that holds _lock.
		 */
		private Connection _connection;
	}

	// -----------------------------------------------------------------------
	// Connections
	// -----------------------------------------------------------------------

	/** The connection to the rich text database of the model's rich text workspace directory. */
	public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase(MDFOutermostPackage outermostPackage) throws SQLException
	{
		return getConnectionToRichTextDataBase(outermostPackage.getRichTextWorkspaceDirectory());
	}

	/** The connection to the rich text database in the directory of that path. */
	public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase(String directoryPath) throws SQLException
	{
		return getConnectionToRichTextDataBase(new File(directoryPath));
	}

	/**
	 * The connection to the rich text database in directory; the database (and the directory) is
	 * made if there is none yet.
	 */
	public static MDFRichTextManagerAutoCloseable getConnectionToRichTextDataBase(File directory) throws SQLException
	{
		// The canonical file is the key, so different spellings of one directory share one
		// database and one lock.
		File key = canonical(directory);
		Database database;
		// The lock is taken outside the map monitor so that waiting for one database never blocks
		// the others or closeConnection.
		while (true)
		{
			synchronized (DATABASES)
			{
				// The map is a plain HashMap; every access synchronizes on it.
				database = DATABASES.computeIfAbsent(key, d -> new Database());
			}
			database._lock.lock();
			synchronized (DATABASES)
			{
				// closeConnection unregisters a database before locking it, so a thread that
				// waited on an unregistered one retries and gets the new entry.
				if (DATABASES.get(key) == database)
				{
					break;
				}
			}
			// closed meanwhile: take the database that is registered now
			database._lock.unlock();
		}
		try
		{
			// A reentrant call reuses the open connection; one found closed is opened anew.
			if (database._connection == null || database._connection.isClosed())
			{
				database._connection = openConnection(directory);
			}
			return new MDFRichTextManagerAutoCloseable(database);
		}
		catch (SQLException | RuntimeException e)
		{
			// The hold is released here only on failure; on success the handle owns it until
			// close.
			database._lock.unlock();
			throw e;
		}
	}

	private static Connection openConnection(File directory) throws SQLException
	{
		directory.mkdirs();
		Properties properties = new Properties();
		properties.setProperty("user", "SA");
		properties.setProperty("password", "");
		// The driver is called directly, so no DriverManager registration is needed; HSQLDB names
		// the files of a file database after the last path segment, as listed in
		// RICHTEXT_DB_FILE_NAMES.
		Connection connection = new JDBCDriver().connect("jdbc:hsqldb:file:" + new File(directory, DB_NAME).getAbsolutePath(), properties);
		try (Statement statement = connection.createStatement())
		{
			// Runs before auto-commit is switched off, so the table is committed at once.
			statement.execute(CREATE_TABLE);
		}
		// From here, writes stay pending until an explicit commit; rollback in any method also
		// undoes what earlier callers left uncommitted on this connection.
		connection.setAutoCommit(false);
		return connection;
	}

	/** Shuts the database of the model's rich text workspace directory down and closes its connection. */
	public static void closeConnection(MDFOutermostPackage outermostPackage)
	{
		closeConnection(outermostPackage, false);
	}

	/**
	 * Shuts the database of the model's rich text workspace directory down (compacted when compact
	 * is true) and closes its connection.
	 */
	public static void closeConnection(MDFOutermostPackage outermostPackage, boolean compact)
	{
		File directory = outermostPackage.getRichTextWorkspaceDirectory();
		if (directory != null)
		{
			closeConnection(directory, compact);
		}
	}

	/** Shuts the database in directory down and closes its connection, if it is open. */
	public static void closeConnection(File directory)
	{
		closeConnection(directory, false);
	}

	private static void closeConnection(File directory, boolean compact)
	{
		Database database;
		synchronized (DATABASES)
		{
			// Unregistered first so new callers get a fresh database instead of waiting here; the
			// lock then waits for the current holder to close its handle.
			database = DATABASES.remove(canonical(directory));
		}
		if (database == null)
		{
			return;
		}
		database._lock.lock();
		try
		{
			if (database._connection != null && !database._connection.isClosed())
			{
				// Commits what callers left pending, such as insertFileInRichTextDB or
				// removeSingleFileFromDB, before SHUTDOWN ends the database.
				database._connection.commit();
				try (Statement statement = database._connection.createStatement())
				{
					statement.execute(compact ? "SHUTDOWN COMPACT" : "SHUTDOWN");
				}
				database._connection.close();
			}
		}
		catch (SQLException e)
		{
			// Wrapped as unchecked, so the close methods declare no exception.
			throw new IllegalStateException("Closing the rich text database in " + directory + " failed", e);
		}
		finally
		{
			// Cleared even on failure; this entry is already unregistered and never hands out the
			// connection again.
			database._connection = null;
			database._lock.unlock();
		}
	}

	/** Writes the database of the model's rich text workspace directory to its files (CHECKPOINT). */
	public static void checkPoint(MDFOutermostPackage outermostPackage) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				Statement statement = handle.getConnection().createStatement())
		{
			// CHECKPOINT writes the committed state, so pending changes are committed first.
			handle.getConnection().commit();
			statement.execute("CHECKPOINT");
		}
	}

	/** True if directory holds a rich text database. */
	public static boolean directoryHasRichTextDatabase(File directory)
	{
		// Looks only at the files, so asking never creates an empty database.
		return new File(directory, DB_NAME + ".properties").exists() || new File(directory, DB_NAME + ".script").exists();
	}

	// -----------------------------------------------------------------------
	// Reading
	// -----------------------------------------------------------------------

	/** The files of the rich text: the HTML preview files, or the others, by file name. */
	public static Map<String, byte[]> getRichTextFiles(MDFOutermostPackage outermostPackage, String richTextId, boolean htmlPreviewFiles)
			throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				PreparedStatement statement = handle.getConnection().prepareStatement(SELECT_FILES))
		{
			statement.setString(1, richTextId);
			statement.setBoolean(2, htmlPreviewFiles);
			Map<String, byte[]> files = new LinkedHashMap<>();
			try (ResultSet resultSet = statement.executeQuery())
			{
				while (resultSet.next())
				{
					// The whole BLOB is read into memory; a NULL CONTENT gives a null value.
					files.put(resultSet.getString(1), resultSet.getBytes(2));
				}
			}
			return files;
		}
	}

	/** All files of the rich text, by file name, with whether each is an HTML preview file. */
	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(MDFOutermostPackage outermostPackage, String richTextId) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage))
		{
			return getAllRichTextFiles(handle.getConnection(), richTextId);
		}
	}

	/** All files of the rich text, by file name, with whether each is an HTML preview file. */
	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(Connection connection, String richTextId) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL_FILES))
		{
			statement.setString(1, richTextId);
			Map<String, Pair<byte[], Boolean>> files = new LinkedHashMap<>();
			try (ResultSet resultSet = statement.executeQuery())
			{
				while (resultSet.next())
				{
					files.put(resultSet.getString(1), new Pair<>(resultSet.getBytes(2), Boolean.valueOf(resultSet.getBoolean(3))));
				}
			}
			return files;
		}
	}

	/** One file of the rich text, or null if there is none of that name. */
	public static byte[] getSingleFile(MDFOutermostPackage outermostPackage, String richTextId, String fileName) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				PreparedStatement statement = handle.getConnection().prepareStatement(SELECT_SINGLE_FILE))
		{
			statement.setString(1, richTextId);
			statement.setString(2, fileName);
			try (ResultSet resultSet = statement.executeQuery())
			{
				// Null both when there is no row and when CONTENT is NULL.
				return resultSet.next() ? resultSet.getBytes(1) : null;
			}
		}
	}

	/** The UUIDs of all rich texts in the database. */
	public static Set<String> getAllRichTexts(Connection connection) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL_RICHTEXT_IDS))
		{
			return readIds(statement);
		}
	}

	/** True if the database in directory holds files of the rich text; false if there is no database. */
	public static boolean isRichTextContainedInDB(File directory, String richTextId) throws SQLException
	{
		// Checked before connecting, because connecting creates a database where there is none.
		if (directory == null || !directoryHasRichTextDatabase(directory))
		{
			return false;
		}
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(directory))
		{
			return isRichTextContained(handle.getConnection(), richTextId);
		}
	}

	/** The number of rich texts in the database of the model. */
	public static long countRichTexts(MDFOutermostPackage outermostPackage) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				PreparedStatement statement = handle.getConnection().prepareStatement(COUNT_RICHTEXTS);
				ResultSet resultSet = statement.executeQuery())
		{
			// COUNT always returns one row; zero is just the fallback.
			return resultSet.next() ? resultSet.getLong(1) : 0L;
		}
	}

	// -----------------------------------------------------------------------
	// Writing
	// -----------------------------------------------------------------------

	/**
	 * Stores a file of a rich text on connection (replacing a file of that name); the caller
	 * commits.
	 */
	public static void insertFileInRichTextDB(String richTextId, String fileName, byte[] content, boolean htmlPreviewFile, Connection connection)
			throws SQLException
	{
		// Delete then insert works as a replace inside the caller's transaction; the new row also
		// loses any deletion-candidate mark.
		try (PreparedStatement delete = connection.prepareStatement(DELETE_FILE);
				PreparedStatement insert = connection.prepareStatement(INSERT_FILE))
		{
			delete.setString(1, richTextId);
			delete.setString(2, fileName);
			delete.executeUpdate();
			insert.setString(1, richTextId);
			insert.setString(2, fileName);
			insert.setBytes(3, content);
			insert.setBoolean(4, htmlPreviewFile);
			insert.executeUpdate();
		}
	}

	/** Removes one file of the rich text; the caller commits. */
	public static void removeSingleFileFromDB(MDFOutermostPackage outermostPackage, String richTextId, String fileName) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				PreparedStatement statement = handle.getConnection().prepareStatement(DELETE_FILE))
		{
			statement.setString(1, richTextId);
			statement.setString(2, fileName);
			// Not committed here: the removal stays pending until the next commit on this
			// connection or closeConnection.
			statement.executeUpdate();
		}
	}

	/** Removes the HTML preview files of the rich text. */
	public static void deleteHTMLPreviewFiles(MDFOutermostPackage outermostPackage, String richTextId) throws SQLException
	{
		executeForIds(outermostPackage, DELETE_HTML_PREVIEW_FILES, Collections.singleton(richTextId));
	}

	/** Removes all files of the rich text. */
	public static void removeRichText(MDFOutermostPackage outermostPackage, String richTextId) throws SQLException
	{
		executeForIds(outermostPackage, DELETE_RICHTEXT, Collections.singleton(richTextId));
	}

	/**
	 * Stores the files of a rich text from a zip stream (one entry a file) in the database of the
	 * model.
	 */
	public static void insertCompressedRichTextFiles(String richTextId, InputStream zipStream, MDFOutermostPackage outermostPackage)
			throws SQLException, IOException
	{
		// The whole zip is read into memory before the connection is taken, so the lock is not
		// held during stream reads; the caller's stream is not closed.
		Map<String, byte[]> files = new LinkedHashMap<>();
		ZipInputStream zip = new ZipInputStream(zipStream);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
		{
			if (!entry.isDirectory())
			{
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				zip.transferTo(content);
				// Entry names are used as given; a repeated name keeps the last content.
				files.put(entry.getName(), content.toByteArray());
			}
		}
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage))
		{
			Connection connection = handle.getConnection();
			try
			{
				for (Map.Entry<String, byte[]> file : files.entrySet())
				{
					insertFileInRichTextDB(richTextId, file.getKey(), file.getValue(), false, connection);
				}
				connection.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				// One rollback for all files: the rich text is stored wholly or not at all.
				connection.rollback();
				throw e;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Deletion candidates
	// -----------------------------------------------------------------------

	/** Sets (true) or clears (false) the deletion-candidate mark of each rich text of the map. */
	public static void markRichTextAsDeletionCandidateBatch(MDFOutermostPackage outermostPackage, Map<String, Boolean> deletionCandidates)
			throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage))
		{
			Connection connection = handle.getConnection();
			try (PreparedStatement statement = connection.prepareStatement(SET_DELETION_CANDIDATE))
			{
				for (Map.Entry<String, Boolean> candidate : deletionCandidates.entrySet())
				{
					// A null value clears the mark.
					statement.setBoolean(1, Boolean.TRUE.equals(candidate.getValue()));
					statement.setString(2, candidate.getKey());
					statement.addBatch();
				}
				statement.executeBatch();
				connection.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				connection.rollback();
				throw e;
			}
		}
	}

	/** Clears the deletion-candidate mark of the rich texts. */
	public static void removeDeletionCandidateFlag(MDFOutermostPackage outermostPackage, Collection<String> richTextIds, IProgressMonitor monitor)
			throws SQLException
	{
		Map<String, Boolean> flags = new LinkedHashMap<>();
		for (String richTextId : richTextIds)
		{
			flags.put(richTextId, Boolean.FALSE);
		}
		markRichTextAsDeletionCandidateBatch(outermostPackage, flags);
		// One unit of work whatever the number of ids; monitor must not be null.
		monitor.worked(1);
	}

	/** Removes every rich text marked as deletion candidate. */
	public static void removeAllDeletionCandidatesFromRichTextDatabase(MDFOutermostPackage outermostPackage, IProgressMonitor monitor)
			throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage))
		{
			Connection connection = handle.getConnection();
			try (PreparedStatement statement = connection.prepareStatement(DELETE_ALL_DELETION_CANDIDATES))
			{
				statement.executeUpdate();
				connection.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				connection.rollback();
				throw e;
			}
		}
		monitor.worked(1);
	}

	/**
	 * Removes the rich texts marked as deletion candidate that are not among usedRichTextIds, and
	 * clears the mark of the used ones.
	 */
	public static void cleanupRichTextDatabase(MDFOutermostPackage outermostPackage, Collection<String> usedRichTextIds, IProgressMonitor monitor)
			throws SQLException
	{
		Set<String> unused;
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage);
				PreparedStatement statement = handle.getConnection().prepareStatement(SELECT_DELETION_CANDIDATE_IDS))
		{
			unused = readIds(statement);
		}
		// readIds returns a fresh set, so this leaves the caller's collection alone.
		unused.removeAll(usedRichTextIds);
		// Deleting and clearing commit separately; a failure between them leaves the used rich
		// texts still marked.
		executeForIds(outermostPackage, DELETE_RICHTEXT, unused);
		removeDeletionCandidateFlag(outermostPackage, usedRichTextIds, monitor);
	}

	// -----------------------------------------------------------------------
	// Copying between databases
	// -----------------------------------------------------------------------

	/** Copies the rich texts with these ids from the database in sourceDirectory to the one in targetDirectory. */
	public static void copyRichTexts(File sourceDirectory, File targetDirectory, Collection<String> richTextIds) throws SQLException
	{
		copy(sourceDirectory, targetDirectory, richTextIds);
	}

	/** Copies the rich texts with these ids from the database in sourceDirectory to the database of the model. */
	public static void copyRichTexts(File sourceDirectory, MDFOutermostPackage targetPackage, Collection<String> richTextIds) throws SQLException
	{
		copy(sourceDirectory, targetPackage.getRichTextWorkspaceDirectory(), richTextIds);
	}

	/**
	 * Copies every rich text of the database in sourceDirectory that the database of the model does
	 * not hold yet into it, and closes the source database.
	 */
	public static void mergeRichTextDatabases(File sourceDirectory, MDFOutermostPackage targetPackage) throws SQLException
	{
		try
		{
			copy(sourceDirectory, targetPackage.getRichTextWorkspaceDirectory(), null);
		}
		finally
		{
			// The source is shut down even when copying fails.
			closeConnection(sourceDirectory);
		}
	}

	/** Copies the rich texts (all when richTextIds is null) that the target does not hold yet. */
	private static void copy(File sourceDirectory, File targetDirectory, Collection<String> richTextIds) throws SQLException
	{
		// The same canonical directory is the same database: every rich text is already there.
		if (canonical(sourceDirectory).equals(canonical(targetDirectory)))
		{
			return;
		}
		// The source is read fully and released before the target is locked, so no thread holds
		// two database locks at once and opposite copies cannot deadlock.
		Map<String, Map<String, Pair<byte[], Boolean>>> richTexts = new LinkedHashMap<>();
		try (MDFRichTextManagerAutoCloseable source = getConnectionToRichTextDataBase(sourceDirectory))
		{
			Collection<String> ids = richTextIds != null ? richTextIds : getAllRichTexts(source.getConnection());
			for (String richTextId : ids)
			{
				Map<String, Pair<byte[], Boolean>> files = getAllRichTextFiles(source.getConnection(), richTextId);
				// Ids without files in the source are skipped without error.
				if (!files.isEmpty())
				{
					richTexts.put(richTextId, files);
				}
			}
		}
		try (MDFRichTextManagerAutoCloseable target = getConnectionToRichTextDataBase(targetDirectory))
		{
			Connection connection = target.getConnection();
			try
			{
				for (Map.Entry<String, Map<String, Pair<byte[], Boolean>>> richText : richTexts.entrySet())
				{
					// A rich text the target already holds is kept as it is, not merged file by
					// file.
					if (isRichTextContained(connection, richText.getKey()))
					{
						continue;
					}
					for (Map.Entry<String, Pair<byte[], Boolean>> file : richText.getValue().entrySet())
					{
						insertFileInRichTextDB(richText.getKey(), file.getKey(), file.getValue().getValue1(),
								file.getValue().getValue2().booleanValue(), connection);
					}
				}
				// One commit for the whole copy; a failure rolls back every rich text of this
				// call.
				connection.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				connection.rollback();
				throw e;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------------

	private static boolean isRichTextContained(Connection connection, String richTextId) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(COUNT_FILES_OF_RICHTEXT))
		{
			statement.setString(1, richTextId);
			try (ResultSet resultSet = statement.executeQuery())
			{
				// Contained means at least one file row.
				return resultSet.next() && resultSet.getLong(1) > 0;
			}
		}
	}

	private static Set<String> readIds(PreparedStatement statement) throws SQLException
	{
		Set<String> ids = new LinkedHashSet<>();
		try (ResultSet resultSet = statement.executeQuery())
		{
			while (resultSet.next())
			{
				ids.add(resultSet.getString(1));
			}
		}
		return ids;
	}

	/** Runs the statement (with the id as its only parameter) for each id, in one transaction. */
	private static void executeForIds(MDFOutermostPackage outermostPackage, String sql, Collection<String> richTextIds) throws SQLException
	{
		try (MDFRichTextManagerAutoCloseable handle = getConnectionToRichTextDataBase(outermostPackage))
		{
			Connection connection = handle.getConnection();
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				// With no ids nothing runs, but the commit below still commits anything left
				// pending on the connection.
				for (String richTextId : richTextIds)
				{
					statement.setString(1, richTextId);
					statement.executeUpdate();
				}
				connection.commit();
			}
			catch (SQLException | RuntimeException e)
			{
				connection.rollback();
				throw e;
			}
		}
	}

	private static File canonical(File directory)
	{
		try
		{
			// Resolves "." and ".." segments and links so one directory gives one key; if that
			// fails, the absolute path may not match another spelling of the same directory.
			return directory.getCanonicalFile();
		}
		catch (IOException e)
		{
			return directory.getAbsoluteFile();
		}
	}
}
