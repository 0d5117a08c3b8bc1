/*
 * Static helpers for the archive server. They resolve relative paths, gather run-log entries from
 * the newest server log files, start and stop a local catalogue process, read the tail of a log
 * file, delete files while logging failures, and probe a CSW endpoint. getProcessId is the shared
 * liveness test: it returns -1 when the catalogue's HTTP endpoint gives no usable answer. The
 * start, stop and wait methods all poll it. startCatalogue launches the start script on a
 * background thread and returns at once, so startAndWaitForCatalogue then polls until the endpoint
 * answers.
 */
package nl.ixvodex.archiveserver.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import nl.ixvodex.archiveserver.gui.archivetasks.ArchiveRunLogEntries;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveRunLogEntry;
import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunLogReader;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArchiveServerUtil
{
	private static final Logger log = LogManager.getLogger();

	private ArchiveServerUtil()
	{

	}

	/**
	 * Builds a path from the first two segments of relativePath, placed under the metadata file's
	 * folder, and ignores any later segments. The separator is '/' if the path has one, otherwise
	 * a backslash. For example "a/b" gives <parent>/a/b. Input with fewer than two segments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static File getAbsoluteFilePath( final String relativePath, final File metaDataFile )
	{
		final String[] splittedPath;
		if ( relativePath.contains( "/" ) )
		{
			splittedPath = relativePath.split( "/" );
		}
		else
		{
			splittedPath = relativePath.split( "\\\\" );
		}

		return new File( metaDataFile.getParentFile(), splittedPath[0] + File.separator + splittedPath[1] );
	}

	/**
	 * Returns the ArchiveServerLog* file with the newest modification time, or null when the
	 * folder has no such file or cannot be listed.
	 */
	public static File getLatestArchiveServerLog( final File logFolder )
	{
		final File[] files = logFolder.listFiles( ( dir, name ) -> name.startsWith( "ArchiveServerLog" ) );
		if ( files == null || files.length == 0 )
		{
			return null;
		}
		Arrays.sort( files, Comparator.comparingLong( File::lastModified ) );
		return files[files.length - 1];
	}

	/**
	 * Returns entries ordered newest first, or an empty collection when no log files are found.
	 */
	public static ArchiveRunLogEntries getLatestArchiveRunLogEntries( final File logFolder )
	{
		final ArchiveRunLogEntries archiveRunLogEntries = new ArchiveRunLogEntries();

		final File[] files = logFolder.listFiles( ( dir, name ) -> name.startsWith( "ArchiveServerLog" ) );
		if ( files == null || files.length == 0 )
		{
			return archiveRunLogEntries;
		}
		Arrays.sort( files, Comparator.comparingLong( File::lastModified ) ); // sort files increasing last-modified time

		// With 10 log files, start is 4 and files 4..9 are read. With 3 files, start is 0 and all
		// are read.
		final int start = Math.max( files.length - 6, 0 ); // read at most the 6 latest log files
		for ( int i = start; i < files.length; i++ )
		{
			try
			{
				// A file that fails to read is logged and skipped, so the remaining files still
				// contribute entries.
				readFile( files[i], archiveRunLogEntries );
			}
			catch ( final Exception e )
			{
				log.error( "Error when trying to read file " + files[i], e );
			}
		}
		// since files are sorted with increasing time the entries within 1 file are already sorted with increasing time. We however need to reverse to
		// decreasing time
		archiveRunLogEntries.reverse();

		return archiveRunLogEntries;
	}

	/**
	 * Every entry goes into the general list. Entries from four known task ids are also filed into
	 * their task-specific list.
	 */
	private static void readFile( final File runLogFile, final ArchiveRunLogEntries archiveRunLogEntries )
	{
		final ArrayList<ArchiveRunLogEntry> runLogEntries = ArchiveTaskRunLogReader.read( runLogFile );
		for ( final ArchiveRunLogEntry archiveRunLogEntry : runLogEntries )
		{
			archiveRunLogEntries.add( archiveRunLogEntry );
			switch ( archiveRunLogEntry.getTaskId() )
			{
				case "file sweeper":
					archiveRunLogEntries.addFileSweeperRunLogEntry( archiveRunLogEntry );
					break;
				case "harvester internal catalogue":
					archiveRunLogEntries.addHarvesterRunLogEntry( archiveRunLogEntry );
					break;
				case "historical events exporter":
					archiveRunLogEntries.addHistoricalExporterTask( archiveRunLogEntry );
					break;
				case "clear internal catalogue":
					archiveRunLogEntries.addClearArchiveRunLogEntry( archiveRunLogEntry );
					break;
				default: // no other task types are maintained in internal structures in archiveRunLogEntries
			}
		}
	}

	/**
	 * Reads the first JSON field named "id" at any depth of the response and parses it as an int.
	 * It returns -1 if no such field exists, or if the connection, parsing or number conversion
	 * throws.
	 */
	public static int getProcessId( final String elasticURL )
	{
		try
		{
			final URL url = new URL( elasticURL + "/_nodes/process/" );
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Only a read timeout is set, and no connect timeout.
			connection.setReadTimeout( 2000 );

			try (InputStream inputStream = connection.getInputStream())
			{
				final JsonFactory jsonFactory = new JsonFactory();
				try (JsonParser jsonParser = jsonFactory.createParser( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) ))
				{
					JsonToken token;
					while ( ( token = jsonParser.nextToken() ) != null )
					{
						if ( token == JsonToken.FIELD_NAME )
						{
							final String currentName = jsonParser.getCurrentName();
							if ( currentName.equals( "id" ) )
							{
								// Advances to the field's value so that getText returns the value
								// rather than the field name.
								jsonParser.nextToken();
								return Integer.parseInt( jsonParser.getText() );
							}
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( final Exception e )
		{
			return -1;
		}

		return -1;
	}

	/**
	 * An IOException is logged and swallowed, so callers such as the metrics writer keep going
	 * after a failed delete.
	 */
	public static void deleteFileIfExists( final File file )
	{
		try
		{
			FileUtils.deleteIfExists( file );
		}
		catch ( final IOException e )
		{
			final String message = String.format( "An error occurred when trying to delete file %s", file );
			log.error( message, e );
		}
	}

	/**
	 * Returns false without doing anything when the catalogue already reports a process id.
	 * Returns true once the start thread is launched, which does not mean the catalogue is up yet.
	 */
	public static boolean startCatalogue( final String elasticURL, final String elasticSearchFolder ) throws Exception
	{
		final int pid = getProcessId( elasticURL );
		if ( pid != -1 )
		{
			// already started
			return false;
		}
		// The JRE is chosen in priority order: the java.home system property, then the JAVA_HOME
		// environment variable, then JRE_HOME.
		final String javaHome = System.getProperty( "java.home" ) != null
			? System.getProperty( "java.home" )
			: SystemUtils.getenv( "JAVA_HOME" ) != null ? SystemUtils.getenv( "JAVA_HOME" ) : SystemUtils.getenv( "JRE_HOME" );
		if ( javaHome == null )
		{
			final String message = "cannot start start the catalogue because JAVA_HOME or JRE_HOME needs to be set";
			throw new Exception( message );
		}
		final File elasticFolder = new File( elasticSearchFolder );
		if ( !elasticFolder.exists() )
		{
			final String message = "Elastic folder " + elasticSearchFolder + " does not exist!";
			throw new Exception( message );
		}
		if ( !elasticFolder.canWrite() )
		{
			final String message = "Elastic folder " + elasticSearchFolder + " is not writable";
			throw new Exception( message );
		}

		log.info( "Starting elastic search in folder '" + elasticSearchFolder + "' using the following JRE: '" + javaHome + "'" );
		// The script runs on its own thread because its output is read until the process ends,
		// which would otherwise block the caller.
		final Thread thread = new Thread( () -> executeElasticStartScript( elasticSearchFolder, javaHome ) );
		thread.start();
		return true;
	}

	private static void executeElasticStartScript( final String elasticSearchFolder, final String javaHome )
	{
		final String command = SystemUtils.IS_MS_WINDOWS
			? elasticSearchFolder + File.separator + "bin" + File.separator + "elasticsearch.bat"
			: elasticSearchFolder + File.separator + "bin" + File.separator + "elasticsearch";
		final ProcessBuilder processBuilder = new ProcessBuilder( command );
		// The chosen JRE is handed to the script through JAVA_HOME in the child environment only.
		processBuilder.environment().put( "JAVA_HOME", javaHome );
		try
		{
			final Process process = processBuilder.start();
			try (BufferedReader input = new BufferedReader( new InputStreamReader( process.getInputStream() ) ))
			{
				// Only stdout is consumed. The loop ends when the process closes its output.
				while ( ( input.readLine() ) != null )
				{
					// prevent the stream from blocking
				}
			}
		}
		catch ( final IOException e )
		{
			// The exception is thrown on the start thread, not to the caller of startCatalogue.
			throw new RuntimeException( e );
		}
	}

	public static void stopCatalogue( final String elasticURL ) throws IOException
	{
		final int pid = getProcessId( elasticURL );
		if ( pid == -1 )
		{
			// already stopped
			return;
		}

		// Windows force-kills the process, while other systems send SIGTERM so that it can shut
		// down gracefully.
		final String command = SystemUtils.IS_MS_WINDOWS ? "taskkill /F /PID " + pid : "kill -SIGTERM " + pid;
		Runtime.getRuntime().exec( command );

		// give max 10 seconds to shut down
		for ( int i = 0; i < 10; i++ )
		{
			// The method polls once per second for up to 10 seconds. If the endpoint still answers
			// after that, it returns anyway without an error.
			ThreadUtils.sleep( 1000 );
			final int tpid = getProcessId( elasticURL );
			if ( tpid == -1 )
			{
				return;
			}
		}
	}

	/**
	 * Reads backwards from the end of the file, so only the last maxLines lines are touched. The
	 * list is then reversed back into file order. A maxLines of 0 or less gives an empty list.
	 */
	public static ArrayList<String> getLastLinesFromFile( final File logFile, final int maxLines ) throws IOException
	{
		final ArrayList<String> list = new ArrayList<>();
		String line;
		try (final ReversedLinesFileReader reversedLinesFileReader = new ReversedLinesFileReader( logFile ))
		{
			int counter = 0;
			while ( counter < maxLines && ( line = reversedLinesFileReader.readLine() ) != null )
			{
				list.add( line );
				counter++;
			}
		}
		Collections.reverse( list );
		return list;
	}

	public static void startAndWaitForCatalogue( final String elasticURL, final String elasticFolder ) throws Exception
	{
		final boolean waitForStart = startCatalogue( elasticURL, elasticFolder );
		if ( !waitForStart )
		{ // already running
			return;
		}
		// Wait for max 10 minutes, so for max 200 times 3 seconds, or we're in trouble and should give up
		for ( int i = 0; i < 200; i++ )
		{
			// 200 polls at 3 seconds each give about 600 seconds. After that the method returns
			// normally even if the catalogue never answered.
			ThreadUtils.sleep( 3000 );
			final int pid = getProcessId( elasticURL );
			if ( pid != -1 )
			{
				// waiting is ready, elastic is running
				return;
			}
		}
	}

	public static boolean testGeoNetworkConnection( final String baseUrlGeoNetwork )
	{
		try
		{
			final String url = baseUrlGeoNetwork + "/csw";
			final HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
			connection.setRequestMethod( "HEAD" );
			// The connection counts as working only if a HEAD request to <base>/csw returns 200.
			// Any other status or an IOException gives false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch ( final IOException e )
		{
			return false;
		}
	}
}
