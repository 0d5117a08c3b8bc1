package nl.ixvodex.archiveserver.systemmetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archiveserver.gui.systemmetrics.StatisticsRow;
import nl.ixvodex.archiveserver.util.ArchiveServerUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.ZipUtils;

/**
 * All system-metrics for all data-types. Provides functions to read/write the metrics.
 * Provides utility functions for the UI
 */
public class DataSetsSystemMetrics
{
	private final Map<String, DataSetSystemMetrics> systemMetricsMap = new HashMap<>();

	private static Calendar getCalendar()
	{
		final Calendar res = new GregorianCalendar( 0, 0, 0 );
		res.setTimeZone( TimeZoneUtils.GMT );
		return res;
	}

	/********************************* Utility methods to aggregate ************************************************************************************/
	/**
	 * Aggregate the system metrics of all months to a Map with as key the year. Distinction between sources and different areas is removed
	 */
	public void aggregateToYearlyStatistics()
	{
		systemMetricsMap.values().forEach( DataSetSystemMetrics::aggregateToYearlyStatistics );
	}

	/********************************* Utility methods to return StatisticsRows ************************************************************************************/

	// Returns the list of calendar-year that have system metrics
	// Example return-value: [2018, 2019, 2020, 2021]
	public ArrayList<Integer> getSortedYears()
	{
		final Set<Integer> years = new HashSet<>();
		systemMetricsMap.values().forEach( stats -> years.addAll( stats.getYears() ) );
		final ArrayList<Integer> sortedYears = new ArrayList<>( years );
		Collections.sort( sortedYears );
		return sortedYears;
	}

	// returns for the provided year all SinglePeriodSystemMetrics of all data-sets
	public StatisticsRow getStatisticsForYear( final int year )
	{
		final StatisticsRow row = new StatisticsRow( String.valueOf( year ) );
		addMetrics( row, year );
		return row;
	}

	// Returns the total size of all the data stored
	// Example return-value: (total, 1.1 TB, 5.2M)
	public StatisticsRow getSummaryRow()
	{
		final StatisticsRow row = new StatisticsRow( "total" );
		final ArrayList<Integer> years = getSortedYears();

		for ( final int year : years )
		{
			addMetrics( row, year );
		}
		return row;
	}

	private void addMetrics( final StatisticsRow row, final int year )
	{
		systemMetricsMap.forEach( ( key, value ) ->
		{
			final SinglePeriodSystemMetrics metrics = value.getYearlyStatistics( year );
			if ( metrics == null )
			{
				return;
			}
			row.add( key, metrics );
		} );
	}

	/********************************************* Methods to read/write *****************************************************************/
	/**
	 * Writes the system metrics of all data-sets to the specified folder. Each data-type has its own file.
	 * E.g. ll system metrics for observations are stored in observations-systemmetrics.csv, all system-metrics for static-locations are stored in
	 * static-locations-systemmetrics.csv
	 * All files are also zipped into a system-metrics.zip file.
	 */
	public void write( final File folder ) throws IOException
	{
		File[] files = folder.listFiles();
		if ( files != null )
		{
			// delete all files from the folder
			for ( final File file : files )
			{
				ArchiveServerUtil.deleteFileIfExists( file );
			}
		}
		for ( final Map.Entry<String, DataSetSystemMetrics> entry : systemMetricsMap.entrySet() )
		{
			final File file = new File( folder, entry.getKey() + "-systemmetrics.csv" );
			entry.getValue().writeToFile( file );
		}
		files = folder.listFiles();
		if ( files == null || files.length == 0 )
		{
			return;
		}
		// create zip file for all system-metrics
		ZipUtils.zipFiles( files, folder, new File( folder, "system-metrics.zip" ) );
	}

	/**
	 * Read the system metrics files of the provided indices
	 */
	public void read( final File systemMetricsFolder, final List<String> indeces )
	{
		indeces.forEach( index ->
		{
			final File file = new File( systemMetricsFolder, index + "-systemmetrics.csv" );
			if ( !file.exists() )
			{
				return;
			}
			final DataSetSystemMetrics dataSetMetrics = new DataSetSystemMetrics();
			dataSetMetrics.read( file );
			systemMetricsMap.putIfAbsent( index, dataSetMetrics );
		} );
	}

	/**
	 * Aggregate all added data by month
	 */
	public void add( final String dataSetType, final String areaId, final String sourceId, final long time, final float size, final int count )
	{
		if ( !systemMetricsMap.containsKey( dataSetType ) )
		{
			systemMetricsMap.putIfAbsent( dataSetType, new DataSetSystemMetrics() );
		}
		final Calendar cal = getCalendar();
		cal.setTimeInMillis( time );
		final int month = cal.get( Calendar.MONTH );
		final int year = cal.get( Calendar.YEAR );
		systemMetricsMap.get( dataSetType )
			.add( areaId, sourceId, year, month, size, count );
	}
}
