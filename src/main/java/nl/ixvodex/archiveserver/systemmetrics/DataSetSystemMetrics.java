package nl.ixvodex.archiveserver.systemmetrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class contains the system metrics for 1 dataset-type per area per source (e.g. observation-BR, observation-CO, ...).
 * In a first phase the system metrics are aggregated per month and the data is stored in SinglePeriodSystemMetrics per calendar month
 * Following the system metrics per month can optionally be aggregated per calendar year
 */
public class DataSetSystemMetrics
{
	private final Map<DataSetSystemMetricsKey, SinglePeriodSystemMetrics> monthlyStatisticsPerAreaPerSourceMap = new TreeMap<>();
	private final Map<Integer, SinglePeriodSystemMetrics> yearlyStatistics = new TreeMap<>();

	public void add( final String areaId, final String sourceId, final int year, final int month, final float size, final int count )
	{
		final DataSetSystemMetricsKey key = new DataSetSystemMetricsKey( areaId != null ? areaId : "",
			sourceId != null ? sourceId : "", year, month );
		if ( !monthlyStatisticsPerAreaPerSourceMap.containsKey( key ) )
		{
			monthlyStatisticsPerAreaPerSourceMap.put( key, new SinglePeriodSystemMetrics() );
		}
		monthlyStatisticsPerAreaPerSourceMap.get( key ).increment( size, count );
	}

	/**
	 * Returns the statistics for all areas, all sources for a specific year
	 */
	public SinglePeriodSystemMetrics getYearlyStatistics( final int year )
	{
		return yearlyStatistics.get( year );
	}

	/**
	 * Aggregate the system metrics of all months to a Map with as key the year. Distinction between sources and different areas is removed
	 */
	public void aggregateToYearlyStatistics()
	{
		monthlyStatisticsPerAreaPerSourceMap.forEach( ( key, value ) ->
		{
			final int year = key.getYear();
			if ( !yearlyStatistics.containsKey( year ) )
			{
				yearlyStatistics.putIfAbsent( year, new SinglePeriodSystemMetrics() );
			}
			yearlyStatistics.get( year ).increment( value.getSize(), value.getDataSetCount() );
		} );
	}

	// returns the integers in increasing order (natural ordering)
	public Set<Integer> getYears()
	{
		return yearlyStatistics.keySet();
	}

	/**
	 * Writes the monthly statistics of this data-set to the specified file.
	 */
	public void writeToFile( final File file ) throws IOException
	{
		file.getParentFile().mkdirs();
		try (BufferedWriter writer = new BufferedWriter( new FileWriter( file ) ))
		{
			final StringBuilder header = new StringBuilder( 20 );
			header.append( "area" ).append( "," ).append( "source" ).append( "," ).append( "year" ).append( "," ).append( "month" ).append( "," )
				.append( "size(MB)" ).append( "," ).append( "count" );
			writer.write( header + "\n" );
			// entry set is ordered in compareTo increasing order
			for ( final Map.Entry<DataSetSystemMetricsKey, SinglePeriodSystemMetrics> entry : this.monthlyStatisticsPerAreaPerSourceMap
				.entrySet() )
			{
				final String areaId = entry.getKey().getAreaId();
				final String sourceId = entry.getKey().getSourceId();
				final int year = entry.getKey().getYear();
				final int month = entry.getKey().getMonth() + 1; // calender months are 0-indexed in java but 1-indexed in the rest of fews
				final long size = (long) entry.getValue().getSize();
				final int count = entry.getValue().getDataSetCount();
				writer.write( areaId + "," + sourceId + "," + year + "," + month + "," + size + "," + count + "\n" );
			}
		}
	}

	public void read( final File file )
	{
		try (BufferedReader br = new BufferedReader( new FileReader( file ) ))
		{
			String line;
			int lineCount = 0;
			while ( ( line = br.readLine() ) != null )
			{
				if ( lineCount == 0 )
				{
					lineCount++;
					continue; // skip the header
				}
				final String[] split = line.split( "," );
				if ( split.length != 6 )
				{ // skip lines with invalid data
					continue;
				}
				final String areaId = split[0];
				final String sourceId = split[1];
				final int year = Integer.parseInt( split[2] );
				final int month = Integer.parseInt( split[3] ) - 1; // file months are 1-indexed, calendar months 0-indexed
				final long size = Long.parseLong( split[4] );
				final int count = Integer.parseInt( split[5] );
				add( areaId, sourceId, year, month, size, count );
			}
		}
		catch ( final IOException e )
		{
			throw new RuntimeException( e );
		}
	}
}
