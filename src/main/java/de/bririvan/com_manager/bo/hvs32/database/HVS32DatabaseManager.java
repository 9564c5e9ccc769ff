/*
 * Reads and updates records in an HVS32 Firebird database over JDBC, using one connection for
 * queries and a second one for updates. Construction fills in missing connection settings, opens
 * both connections and prepares every statement. A failure during construction is stored instead
 * of thrown, and the next method that calls throwExceptionIfNecessary raises it as a wrapped
 * Throwable. Query methods reopen the read connection when it is closed or invalid and return a
 * Response, where a type above 2 marks an error. The send-time updates first confirm through the
 * read connection that the row exists, then update and commit on the write connection.
 */
package de.bririvan.com_manager.bo.hvs32.database;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.hvs.HVSAuftraggeber;
import de.bririvan.com_manager.vo.hvs.HVSFrachtfuehrer;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HVS32DatabaseManager
{
	/**
	 * Returns the shared instance built by the no-argument constructor, which reads its settings
	 * from the application configuration. The instance is created lazily on the first call, and
	 * the class loader guarantees that this happens only once.
	 */
	public static HVS32DatabaseManager getInstance()
	{
		return HOLDER.INSTANCE;
	}
	
	/**
	 * Holder class that is loaded only when getInstance first touches it, which gives lazy,
	 * thread-safe creation without explicit locking.
	 */
	private static class HOLDER
	{
		private static final HVS32DatabaseManager INSTANCE = new HVS32DatabaseManager();
	}
	
	/**
	 * The constructor never throws and stores any connection failure instead. finish() then
	 * reaches throwExceptionIfNecessary through closeConnectionRead, so a failed connect surfaces
	 * here as a wrapped Throwable, and a successful one is closed again at once.
	 */
	public static void testConnection(final Properties databaseConfiguration) throws Throwable
	{
		new HVS32DatabaseManager(databaseConfiguration).finish();
	}
	
	/**
	 * Runs the steps in a fixed order: carriers, then clients, then close. Each step has its own
	 * error code, and the first step that throws or answers an error returns its error response and
	 * skips the steps after it.
	 */
	public static Response getHVS32Data(final RequestHandler requestHandler
                                                    , final Properties databaseConfiguration
                                                    , final List<String> hvsFfTypList
                                                    , final List<HVSAuftraggeber> auftraggeberList
                                                    , final List<HVSFrachtfuehrer> frachtfuehrerList)
	{
		HVS32DatabaseManager dbm;
		
		try
		{
			// This constructor catches its own failures. A connect error therefore usually
			// surfaces at the first fill call below, through throwExceptionIfNecessary, with code
			// COM31E00350, rather than in this catch block.
			dbm = new HVS32DatabaseManager(databaseConfiguration);
		}
		catch(Throwable e)
		{
			Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00100"
					, e
					, false);
			return r;
		}
		
		try
                {
			final Response r = dbm.fillFrachtfueherByFFTyp(requestHandler, hvsFfTypList, frachtfuehrerList);
			// Response types above 2 are treated as errors; every error response built in this
			// class uses type 3.
			if(r.getResponseType() > 2)
			{
				// Connections are closed before returning. finishQuietly only logs a failure while
				// closing, so the caller receives the step's own error response and not a close
				// error.
				finishQuietly(dbm);
				return r;
			}
		}
		catch(Throwable e)
		{
			Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00350"
					, e
					, false);
			finishQuietly(dbm);
			return r;
		}
		
		try
                {
			// Runs only after the carrier step succeeded, on the same connection. The client list
			// is filled in place, so entries added before a failure stay in the caller's list.
			final Response r = dbm.fillAuftraggeberList(requestHandler, auftraggeberList);
			if(r.getResponseType() > 2)
			{
				finishQuietly(dbm);
				return r;
			}
		}
		catch(Throwable e)
		{
			Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00360"
					, e
					, false);
			finishQuietly(dbm);
			return r;
		}
		
		try
                {
			// finish() can also raise an exception stored earlier, because the connection checks
			// it calls run throwExceptionIfNecessary first.
			dbm.finish();
		}
		catch(Throwable e)
		{
			Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00300"
					, e
					, false);
			return r;
		}
                
		// A plain Response signals success; the results themselves are in the lists the caller
		// passed in.
		return new Response(requestHandler);
	}
	
	/**
	 * Closes both connections and logs any failure, so error paths can return their own response
	 * without a second exception.
	 */
	private static void finishQuietly(final HVS32DatabaseManager dbm)
	{
		try
		{
			dbm.finish();
		}
		catch(Throwable t)
		{
			LOG.warn("finishQuietly() - closing connections failed: " + t.getMessage(), t);
		}
	}
	
	
	/**
	 * The logger name carries the shared prefix so this class logs under the application's logger
	 * hierarchy.
	 */
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + HVS32DatabaseManager.class.getName());
	
	/**
	 * Connection settings. The constructors write default values into this object; with the
	 * Properties constructor that is the caller's own object, so the caller sees the added keys
	 * afterwards.
	 */
	private final Properties config;
	
	/**
	 * Used for every SELECT. It runs in read-committed isolation without auto-commit.
	 */
	private Connection databaseConnectionRead;
	/**
	 * Used only for the send-time UPDATEs, which are committed explicitly after a row count check.
	 */
	private Connection databaseConnectionWrite;
	/**
	 * First failure caught in a constructor. throwExceptionIfNecessary clears it once it has been
	 * thrown.
	 */
	private Throwable exception;
	
	/**
	 * The four SELECT statements belong to databaseConnectionRead and are re-prepared on every
	 * connectRead.
	 */
	private PreparedStatement selectFfDateiStmt;
	private PreparedStatement selectWawiDateiStmt;
	private PreparedStatement selectFrachtfueherByFFTyp;
	private PreparedStatement selectAuftraggeber;
	/**
	 * The two UPDATE statements belong to databaseConnectionWrite and are re-prepared on every
	 * connectWrite.
	 */
	private PreparedStatement updateFfDateiSendDateTimeStmt;
	private PreparedStatement updateWawiDateiSendDateTimeStmt;
	
	/**
	 * Serialises the two update methods against each other. The query methods lock on the instance
	 * itself, so an update that calls getFfDatei or getWawiDatei also briefly holds that lock.
	 */
	private final Object writeLock = new Object();
	
	/**
	 * Used only by HOLDER; it takes its settings from readConfiguration and then follows the same
	 * defaulting and connect steps as the Properties constructor.
	 */
	private HVS32DatabaseManager()
	{
		LOG.debug("HVS32DatabaseManager()");
		
		config = readConfiguration();
		
		try
		{
			if(config.getProperty("hvs32database.url", "").isEmpty())
			{
				final String databaseFile = config.getProperty("hvs32database.file", "C:/Heidler/HVS32/database/HVS32.FDB");
				final String port = config.getProperty("hvs32database.port", "3050");
				final String host = config.getProperty("hvs32database.host", "127.0.0.1");
				config.setProperty("hvs32database.url", String.format("jdbc:firebirdsql:%s/%s:%s?lc_ctype=ISO8859_1"
						, host
						, port
						, new File(databaseFile).getCanonicalFile()));
			}
			if(config.getProperty("hvs32database.driver_class", "").isEmpty())
			{
				config.setProperty("hvs32database.driver_class", "org.firebirdsql.jdbc.FBDriver");
			}
			if(config.getProperty("hvs32database.user", "").isEmpty())
			{
				config.setProperty("hvs32database.user", "SYSDBA");
			}
			// The built-in encrypted default applies only when neither a plain nor an encrypted
			// password is configured; a configured value of either kind is kept.
			if( config.getProperty("hvs32database.password", "").isEmpty() &&
                            config.getProperty("hvs32database.password_enc", "").isEmpty())
			{
				config.setProperty("hvs32database.password_enc", "%$B0)7:)6E!>");
			}
			
			// Read connects first. If it throws, the write connection is not opened and the
			// exception is kept for later callers.
			connectRead();
			connectWrite();
		}
		catch(Throwable t)
		{
			// The failure is not rethrown; throwExceptionIfNecessary reports it on the next call
			// into the instance.
			exception = t;
			LOG.error("HVS32DatabaseManager() - " + t.getMessage(), t);			
		}		
	}
	
	/**
	 * Same defaulting and connect steps as the no-argument constructor, applied to the given
	 * object. A null argument makes the first getProperty throw a NullPointerException, which is
	 * stored like any other failure.
	 */
	private HVS32DatabaseManager(final Properties properties)
	{
		LOG.debug("HVS32DatabaseManager(" + (properties == null ? null : "Properties[" + properties.size() + "]") + ")");
		
		this.config = properties;
		
		try
		{
			if(config.getProperty("hvs32database.url", "").isEmpty())
			{
				final String databaseFile = config.getProperty("hvs32database.file", "C:/Heidler/HVS32/database/HVS32.FDB");
				final String port = config.getProperty("hvs32database.port", "3050");
				final String host = config.getProperty("hvs32database.host", "127.0.0.1");
				config.setProperty("hvs32database.url", String.format("jdbc:firebirdsql:%s/%s:%s?lc_ctype=ISO8859_1"
						, host
						, port
						, new File(databaseFile).getCanonicalFile()));
			}
			if(config.getProperty("hvs32database.driver_class", "").isEmpty())
			{
				config.setProperty("hvs32database.driver_class", "org.firebirdsql.jdbc.FBDriver");
			}
			if(config.getProperty("hvs32database.user", "").isEmpty())
			{
				config.setProperty("hvs32database.user", "SYSDBA");
			}
			if( config.getProperty("hvs32database.password", "").isEmpty() &&
                            config.getProperty("hvs32database.password_enc", "").isEmpty())
			{
				config.setProperty("hvs32database.password_enc", "%$B0)7:)6E!>");
			}
			
			connectRead();
			connectWrite();
		}
		catch(Throwable t)
		{
			exception = t;
			LOG.error("HVS32DatabaseManager() - " + t.getMessage(), t);			
		}		
	}
	
	/**
	 * Loads the hvs32database section through COMConfigManager. On any failure it returns empty
	 * Properties, so the constructor's defaults fill in every setting.
	 */
	private Properties readConfiguration()
	{
		try
		{
			final Properties p = new Properties();
			final long modTime = COMConfigManager.getConfig("hvs32database", p);
			
			LOG.trace("readConfiguration() - database configuration loaded, modification time: " + BundleUtil.getDateTimeString(modTime));
			
			return p;
		}
		catch(Throwable t)
		{
			LOG.warn("readConfiguration() - " + t.getMessage(), t);
			return new Properties();
		}
	}
	
	/**
	 * Throws the stored construction failure once, wrapped in a new Throwable, and clears it.
	 * After that, calls pass again and connection checks go ahead normally.
	 */
	public void throwExceptionIfNecessary() throws Throwable
	{
		LOG.trace("throwExceptionIfNecessary()");
		
		if(exception != null)
		{
			final Throwable t = new Throwable(exception);
			exception = null;
			throw t;
		}
	}

	/**
	 * Must run on an open read connection; closing the old statements first keeps a reconnect from
	 * leaving earlier statements open.
	 */
	private void prepareStatementsRead() throws SQLException
	{
		closeStatementsRead();
		
		selectFfDateiStmt = databaseConnectionRead.prepareStatement("SELECT * FROM FFDATEI WHERE FFDATEINR=?");
		selectWawiDateiStmt = databaseConnectionRead.prepareStatement("SELECT * FROM WAWIRUECKDATEI WHERE RUECKDATEINR=?");
		// Selects carrier type rows by their type value; fillFrachtfueherByFFTyp runs it once for
		// each requested type.
		selectFrachtfueherByFFTyp = databaseConnectionRead.prepareStatement("SELECT f.ANZEIGENAME, f.BESCHREIBUNG, f.FRACHTFUEHRERTYP FROM FRACHTFUEHRERTYP f WHERE f.FRACHTFUEHRERTYP=?");
		// Takes no parameter and returns all clients ordered by their number.
		selectAuftraggeber = databaseConnectionRead.prepareStatement("SELECT a.AGKURZNAME, a.AUFTRAGGEBERID, a.AUFTRAGGEBERNR FROM AUFTRAGGEBER a ORDER BY AUFTRAGGEBERNR");
	}
	
	private void prepareStatementsWrite() throws SQLException
	{
		closeStatementsWrite();
		
		// SENDDATETIME is set to the database server's current timestamp, not the JVM clock.
		updateFfDateiSendDateTimeStmt = databaseConnectionWrite.prepareStatement("UPDATE FFDATEI SET SENDDATETIME=CURRENT_TIMESTAMP WHERE FFDATEINR=?");
		updateWawiDateiSendDateTimeStmt = databaseConnectionWrite.prepareStatement("UPDATE WAWIRUECKDATEI SET SENDDATETIME=CURRENT_TIMESTAMP WHERE RUECKDATEINR=?");
	}
	
	/**
	 * Setting each field to null after closing makes a second call do nothing, so reconnects can
	 * call this safely.
	 */
	private void closeStatementsRead() throws SQLException
	{
		if(selectFfDateiStmt != null)
		{
			selectFfDateiStmt.close();
			selectFfDateiStmt = null;
		}
		if(selectWawiDateiStmt != null)
		{
			selectWawiDateiStmt.close();
			selectWawiDateiStmt = null;
		}
		if(selectFrachtfueherByFFTyp != null)
		{
			selectFrachtfueherByFFTyp.close();
			selectFrachtfueherByFFTyp = null;
		}
		if(selectAuftraggeber != null)
		{
			selectAuftraggeber.close();
			selectAuftraggeber = null;
		}
	}
	
	private void closeStatementsWrite() throws SQLException
	{
		if(updateFfDateiSendDateTimeStmt != null)
		{
			updateFfDateiSendDateTimeStmt.close();
			updateFfDateiSendDateTimeStmt = null;
		}
		if(updateWawiDateiSendDateTimeStmt != null)
		{
			updateWawiDateiSendDateTimeStmt.close();
			updateWawiDateiSendDateTimeStmt = null;
		}
	}
	
	/**
	 * Raises any stored construction failure first, then reports true only for a connection that
	 * is open and passes a validity check.
	 */
	protected boolean isConnectedRead() throws SQLException, Throwable
	{
		LOG.debug("isConnected()");
		
		throwExceptionIfNecessary();
		
		final boolean isConnected = databaseConnectionRead != null && !databaseConnectionRead.isClosed();
		LOG.trace("isConnected() - is connection opened: " + isConnected);
		
		if(isConnected)
		{
			// isValid waits at most one second; a connection that was dropped on the server side
			// yields false and triggers a reconnect in the callers.
			final boolean isValid = databaseConnectionRead.isValid(1);
			LOG.trace("isConnected() - is connection valid: " + isValid);
			return isValid;
		}
		else
		{
			return isConnected;
		}
	}
	
	protected boolean isConnectedWrite() throws SQLException, Throwable
	{
		LOG.debug("isConnected()");
		
		throwExceptionIfNecessary();
		
		final boolean isConnected = databaseConnectionWrite != null && !databaseConnectionWrite.isClosed();
		LOG.trace("isConnected() - is connection opened: " + isConnected);
		
		if(isConnected)
		{
			final boolean isValid = databaseConnectionWrite.isValid(1);
			LOG.trace("isConnected() - is connection valid: " + isValid);
			return isValid;
		}
		else
		{
			return isConnected;
		}
	}
	
	/**
	 * Replaces any existing read connection. A failure to close the old one is only logged, so a
	 * broken connection does not block opening a new one.
	 */
	protected synchronized final void connectRead() throws HVS32DatabaseConnectionException, ClassNotFoundException, Exception, Throwable
	{
		LOG.debug("connectRead()");
		
		if(databaseConnectionRead != null)
		{
			try
			{
				databaseConnectionRead.close();
			}
			catch(Exception e)
			{
				LOG.warn("connectRead() - closing connection failed: " + e.getMessage(), e);
			}
			databaseConnectionRead = null;
		}
		
		throwExceptionIfNecessary();
		
		try
		{
			final String url = config.getProperty("hvs32database.url");
			final String user = config.getProperty("hvs32database.user");
			final String passwordEnc = config.getProperty("hvs32database.password_enc");
			// An encrypted password takes precedence; the plain "hvs32database.password" is used
			// only when the encrypted value is missing or empty.
			final String password = passwordEnc == null || passwordEnc.isEmpty() ? config.getProperty("hvs32database.password") : Crypter.decrypt(passwordEnc);
			
			databaseConnectionRead = DriverManager.getConnection(url, user, password);
			// With auto-commit off, holdable cursors keep result sets usable across a commit, and
			// read committed lets queries see rows committed by other transactions.
			databaseConnectionRead.setAutoCommit(false);
			databaseConnectionRead.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
			databaseConnectionRead.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			
			// Statements are tied to the connection that prepared them, so they are prepared again
			// for every new connection.
			prepareStatementsRead();
		}
		catch(Exception e)
		{
			LOG.error("connectRead() - opening connection failed: " + e.getMessage(), e);
			// Every connect failure, including URL, driver or password errors, reaches callers as
			// HVS32DatabaseConnectionException.
			throw new HVS32DatabaseConnectionException(e);
		}
	}
	
	/**
	 * Mirrors connectRead for the write connection, except that no isolation level is set, so the
	 * driver's default applies.
	 */
	protected synchronized final void connectWrite() throws HVS32DatabaseConnectionException, ClassNotFoundException, Exception, Throwable
	{
		LOG.debug("connectWrite()");
		
		if(databaseConnectionWrite != null)
		{
			try
			{
				databaseConnectionWrite.close();
			}
			catch(Exception e)
			{
				LOG.warn("connectWrite() - closing connection failed: " + e.getMessage(), e);
			}
			databaseConnectionWrite = null;
		}
		
		throwExceptionIfNecessary();
		
		try
		{
			final String url = config.getProperty("hvs32database.url");
			final String user = config.getProperty("hvs32database.user");
			final String passwordEnc = config.getProperty("hvs32database.password_enc");
			final String password = passwordEnc == null || passwordEnc.isEmpty() ? config.getProperty("hvs32database.password") : Crypter.decrypt(passwordEnc);
			
			databaseConnectionWrite = DriverManager.getConnection(url, user, password);
			// Auto-commit is off so the update methods commit only after checking that exactly the
			// intended row changed, that is, a count above 0.
			databaseConnectionWrite.setAutoCommit(false);
			databaseConnectionWrite.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
			
			prepareStatementsWrite();
		}
		catch(Exception e)
		{
			LOG.error("connectWrite() - opening connection failed: " + e.getMessage(), e);
			throw new HVS32DatabaseConnectionException(e);
		}
	}
	

	
	/**
	 * Sets SENDDATETIME of one FFDATEI row to the current time. It returns nothing; every failure
	 * is turned into an error response that is only logged.
	 */
	public void updateFfDateiSendDateTime(final RequestHandler requestHandler
			                                     , final int ffDateiNr)
	{
		// Locks writeLock rather than the instance, so this update does not block the synchronized
		// query methods except during its own getFfDatei call.
		synchronized(writeLock)
		{
			LOG.debug("updateFfDateiSendDateTime(" + requestHandler + ", " + ffDateiNr + ")");
			
			try
			{
				throwExceptionIfNecessary();
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00100"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
			
			try
			{
				// Reconnects only the write connection; getFfDatei below looks after the read
				// connection itself.
				if(!isConnectedWrite())
				{
					connectWrite();
				}
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00200"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
		
			try
			{
				final List<Map<String, String>> o = new ArrayList<>();
				// The existence check runs through the read connection. A query error returns at
				// once, because getFfDatei has already logged its own response.
				final Response ffResponse = this.getFfDatei(requestHandler, ffDateiNr, o);
				if(ffResponse.getResponseType() > 2)
				{
					return;
				}
				else if(o.isEmpty())
				{
					// Thrown so that a missing row is logged under COM31E00325 like any other
					// lookup failure.
					throw new RuntimeException("ffdatei with ffdateinr '" + ffDateiNr + "' not found!");
				}
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00325"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
			
			try
			{
				updateFfDateiSendDateTimeStmt.clearParameters();
				updateFfDateiSendDateTimeStmt.setInt(1, ffDateiNr);
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00210"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
			
			try
			{
				final int res = updateFfDateiSendDateTimeStmt.executeUpdate();
				// executeUpdate returns the number of changed rows. Only a count above 0 is
				// committed; 0 means no row matched the number and is logged as COM31E00225.
				if(res > 0)
				{
					databaseConnectionWrite.commit();	
				}
				else
				{
					final Exception e = new Exception(String.format("Updating FFDATEI '%s' failed. Result=%s", ffDateiNr, res));
					final Response r = ErrorHandler.createErrorResponse(requestHandler
							, 3
							, "COM31E00225"
							, e
							, true);
					LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
					return;
				}
			}
			catch(Exception e)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00220"
						, e
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return;
			}
			
			LOG.debug("updateFfDateiSendDateTime(...) - FFDATEI successfully updated");
		}
	}
	
	
	/**
	 * Same steps as updateFfDateiSendDateTime, applied to WAWIRUECKDATEI and keyed by
	 * RUECKDATEINR, with its own error codes 345, 230, 245 and 240.
	 */
	public void updateWawiDateiSendDateTime(final RequestHandler requestHandler
                                                          , final int wawiDateiNr)
	{
		synchronized(writeLock)
		{
			LOG.debug("updateWawiDateiSendDateTime(" + requestHandler + ", " + wawiDateiNr + ")");
			
			try
			{
				throwExceptionIfNecessary();
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00100"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
			
			try
			{
				if(!isConnectedWrite())
				{
					connectWrite();
				}
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00200"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
		
			try
			{
				final List<Map<String, String>> o = new ArrayList<>();
				// Checks through the read connection that the WAWIRUECKDATEI row exists before the
				// update runs.
				final Response wawiResponse = this.getWawiDatei(requestHandler, wawiDateiNr, o);
				if(wawiResponse.getResponseType() > 2)
				{
					return;
				}
				else if(o.isEmpty())
				{
					throw new RuntimeException("wawiDatei with wawidateinr '" + wawiDateiNr + "' not found!");
				}
			}
			catch(Throwable t)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00345"
						, t
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
				return;
			}
			
			try
			{
				updateWawiDateiSendDateTimeStmt.clearParameters();
				updateWawiDateiSendDateTimeStmt.setInt(1, wawiDateiNr);
			}
			catch(Exception e)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00230"
						, e
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return;
			}
			
			try
			{
				final int res = updateWawiDateiSendDateTimeStmt.executeUpdate();
				// Commits only when at least one row changed; a count of 0 is reported as
				// COM31E00245 without a commit.
				if(res > 0)
				{
					databaseConnectionWrite.commit();	
				}
				else
				{
					final Exception e = new Exception(String.format("Updating WAWIDATEI '%s' failed. Result=%s", wawiDateiNr, res));
					final Response r = ErrorHandler.createErrorResponse(requestHandler
							, 3
							, "COM31E00245"
							, e
							, true);
					LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
					return;
				}
			}
			catch(Exception e)
			{
				final Response r = ErrorHandler.createErrorResponse(requestHandler
						, 3
						, "COM31E00240"
						, e
						, true);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return;
			}
			
			LOG.debug("updateWawiDateiSendDateTime(...) - WAWIDATEI successfully updated");
		}
	}
	
	/**
	 * Appends every FFDATEI row whose FFDATEINR matches to foundFfDatei, each row as a map from
	 * column name to string value. When no row matches, the list is unchanged and the Response is
	 * still a success.
	 */
	public synchronized Response getFfDatei(final RequestHandler requestHandler
                                                      , final int ffDateiNr
                                                      , final List<Map<String, String>> foundFfDatei)
	{
		LOG.debug("getFfDatei(" + requestHandler + ", " + ffDateiNr + ", " + (foundFfDatei == null ? "null" : "foundFfDate[" + foundFfDatei.size() + "]") + ")");
		
		try
		{
			throwExceptionIfNecessary();
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00100"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		try
		{
			// Opens a new read connection when the current one is closed or fails the one-second
			// validity check.
			if(!isConnectedRead())
			{
				connectRead();
			}
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00300"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		try
		{
			selectFfDateiStmt.clearParameters();
			selectFfDateiStmt.setInt(1, ffDateiNr);
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00310"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		// try-with-resources closes the result set on success and on error, while the prepared
		// statement stays open for reuse.
		try(ResultSet rs = selectFfDateiStmt.executeQuery())
		{
			ResultSetMetaData meta = null;
			
			while(rs.next())
			{
				// Metadata is read on the first row only, since it is the same for every row of
				// this statement.
				if(meta == null)
				{
					meta = rs.getMetaData();
				}
				
				final Map<String, String> o = new HashMap<>();
				
				// JDBC columns start at 1. The map key is the column name, so two columns with the
				// same name keep only the last value, and SQL NULL is stored as a null value.
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					final String key = meta.getColumnName(i);
					final String value = rs.getString(i);
					
					o.put(key, value);
				}
				
				// Rows are added to the caller's list without clearing it, so entries already in
				// the list stay ahead of the new ones.
				foundFfDatei.add(o);
			}
		}
		catch(Exception e)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00320"
					, e
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		return new Response(requestHandler);
	}
	
        /**
         * Adds one HVSAuftraggeber for each AUFTRAGGEBER row, in AUFTRAGGEBERNR order, to the
         * caller's list. Only the stored-exception and connection checks produce error responses.
         */
        public synchronized Response fillAuftraggeberList(final RequestHandler requestHandler
                                                                    , final List<HVSAuftraggeber> auftraggeberList)
        {
                LOG.debug("fillAuftraggeberList(" + requestHandler + ", " + (auftraggeberList == null ? "null" : "auftraggeberList[" + auftraggeberList.size() + "]") + ")");

                try
                {
                        throwExceptionIfNecessary();
                }
                catch(Throwable t)
                {
                        final Response r = ErrorHandler.createErrorResponse(requestHandler
                                        , 3
                                        , "COM31E00360"
                                        , t
                                        , true);
                        LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
                        return r;
                }

                try
                {
                        if(!isConnectedRead())
                        {
                                connectRead();
                        }
                }
                catch(Throwable t)
                {
                        final Response r = ErrorHandler.createErrorResponse(requestHandler
                                        , 3
                                        , "COM31E00300"
                                        , t
                                        , true);
                        LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
                        return r;
                }

                try(ResultSet rs = selectAuftraggeber.executeQuery())
                {
                        while(rs.next())
                        {
                                final String agKurzName = rs.getString("AGKURZNAME");
                                final String auftraggeberID = rs.getString("AUFTRAGGEBERID");
                                final String agNr = rs.getString("AUFTRAGGEBERNR");

                                // Argument order is short name, ID, then number, matching the
                                // HVSAuftraggeber constructor.
                                final HVSAuftraggeber ag = new HVSAuftraggeber(agKurzName, auftraggeberID, agNr);

                                auftraggeberList.add(ag);
                        }
                }
                catch(Exception e)
                {
                        // A query or read failure is only logged and the method still returns
                        // success, so clients read before the failure stay in the list.
                        LOG.error("fillAuftraggeberList(...) - " + requestHandler + ", error while executing statement!", e);
                }

                return new Response(requestHandler);
        }

        /**
         * Looks up each requested carrier type and adds one HVSFrachtfuehrer for every type that
         * has a row. Unknown types add nothing, so the result can be shorter than hvsFfTypList.
         */
        public synchronized Response fillFrachtfueherByFFTyp(final RequestHandler requestHandler
                                                               , final List<String> hvsFfTypList
                                                               , final List<HVSFrachtfuehrer> frachtfuehrerList)
        {
                LOG.debug("fillFrachtfueherByFFTyp()");

                try
                {
                        throwExceptionIfNecessary();
                }
                catch(Throwable t)
                {
                        final Response r = ErrorHandler.createErrorResponse(requestHandler
                                        , 3
                                        , "COM31E00350"
                                        , t
                                        , true);
                        LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
                        return r;
                }

                try
                {
                        if(!isConnectedRead())
                        {
                                connectRead();
                        }
                }
                catch(Throwable t)
                {
                        final Response r = ErrorHandler.createErrorResponse(requestHandler
                                        , 3
                                        , "COM31E00300"
                                        , t
                                        , true);
                        LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
                        return r;
                }

                // The same prepared statement is reused for every type, and its parameters are
                // cleared before each new value is set.
                for(String ffType : hvsFfTypList)
                {
                        try
                        {
                                selectFrachtfueherByFFTyp.clearParameters();
                                selectFrachtfueherByFFTyp.setString(1, ffType);
                        }
                        catch(Throwable t)
                        {
                                LOG.error("fillFrachtfueherByFFTyp(...) - " + requestHandler + ", error while setting parameters!", t);
                        }

                        try(ResultSet rs = selectFrachtfueherByFFTyp.executeQuery())
                        {
                                // Only the first matching row is used for each type.
                                if(rs.next())
                                {
                                        final String anzeigeName = rs.getString("ANZEIGENAME");
                                        final String beschreibung = rs.getString("BESCHREIBUNG");

                                        // The type stored in the result is taken from the request
                                        // list, not read from the FRACHTFUEHRERTYP column.
                                        final HVSFrachtfuehrer ff = new HVSFrachtfuehrer(anzeigeName, ffType, beschreibung);

                                        frachtfuehrerList.add(ff);
                                }
                        }
                        catch(Exception e)
                        {
                                // A failure for one type is logged and the loop goes on with the
                                // next type; the method still returns success.
                                LOG.error("fillFrachtfueherByFFTyp(...) - " + requestHandler + ", error while executing statement!", e);
                        }
                }

                return new Response(requestHandler);
        }
	
	/**
	 * Same steps as getFfDatei, applied to WAWIRUECKDATEI and keyed by RUECKDATEINR, with error
	 * codes COM31E00330 and COM31E00340.
	 */
	public synchronized Response getWawiDatei(final RequestHandler requestHandler
                                                        , final int wawiDateiNr
                                                        , final List<Map<String, String>> foundWawiDatei)
	{
		LOG.debug("getWawiDatei(" + requestHandler + ", " + wawiDateiNr + ", " + (foundWawiDatei == null ? "null" : "foundWawiDatei[" + foundWawiDatei.size() + "]") + ")");
		
		try
		{
			throwExceptionIfNecessary();
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00100"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		try
		{
			if(!isConnectedRead())
			{
				connectRead();
			}
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00300"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		try
		{
			selectWawiDateiStmt.clearParameters();
			selectWawiDateiStmt.setInt(1, wawiDateiNr);
		}
		catch(Throwable t)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00330"
					, t
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
			return r;
		}
		
		// Each matching row becomes a map from column name to string value and is appended to
		// foundWawiDatei.
		try(ResultSet rs = selectWawiDateiStmt.executeQuery())
		{
			ResultSetMetaData meta = null;
			
			while(rs.next())
			{
				if(meta == null)
				{
					meta = rs.getMetaData();
				}
				
				final Map<String, String> o = new HashMap<>();
				
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					final String key = meta.getColumnName(i);
					final String value = rs.getString(i);
					
					o.put(key, value);
				}
				
				foundWawiDatei.add(o);
			}
		}
		catch(Exception e)
		{
			final Response r = ErrorHandler.createErrorResponse(requestHandler
					, 3
					, "COM31E00340"
					, e
					, true);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		return new Response(requestHandler);
	}
	
	/**
	 * Closes the read connection, then the write connection; the instance is not reopened by this
	 * method.
	 */
	public synchronized void finish() throws SQLException, Throwable
	{
		LOG.debug("finish()");
		
		closeConnectionRead();
		closeConnectionWrite();
	}
	
	private void closeConnectionRead() throws SQLException, Throwable
	{
		LOG.debug("closeConnectionRead()");
		
		// The check also raises any stored construction failure, and only a connection that passes
		// the validity check has its statements and connection closed here.
		if(isConnectedRead())
		{
			closeStatementsRead();
			databaseConnectionRead.close();
		}
	}
	
	private void closeConnectionWrite() throws SQLException, Throwable
	{
		LOG.debug("closeConnectionWrite()");
		
		if(isConnectedWrite())
		{
			// Statements are closed before their connection so the statement fields are reset to
			// null and are prepared again on the next connectWrite.
			closeStatementsWrite();
			databaseConnectionWrite.close();			
		}
	}
}
