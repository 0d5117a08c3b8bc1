/*
 * Holds an immutable key of area, source, year and month, set once by the constructor, whose
 * compareTo sorts keys by area, then source, then year, then month.
 */
package nl.ixvodex.archiveserver.systemmetrics;

import java.util.Objects;

public class DataSetSystemMetricsKey implements Comparable<DataSetSystemMetricsKey>
{
	private final String areaId;
	private final String sourceId;
	private final int year;
	private final int month;

	/**
	 * No checks are made here, but compareTo calls String.compareTo on areaId and sourceId, so
	 * both must be non-null before keys are compared.
	 */
	public DataSetSystemMetricsKey( final String areaId, final String sourceId, final int year, final int month )
	{
		this.areaId = areaId;
		this.sourceId = sourceId;
		this.year = year;
		this.month = month;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public String getAreaId()
	{
		return areaId;
	}

	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	@Override
	public int compareTo( final DataSetSystemMetricsKey key )
	{
		// First compare areaId. If not equal return
		int res = areaId.compareTo( key.areaId );
		if ( res != 0 )
		{
			return res;
		}
		// Next compare source. If not equal return
		res = sourceId.compareTo( key.sourceId );
		if ( res != 0 )
		{
			return res;
		}
		// Next compare year. If not equal return
		if ( year != key.year )
		{
			// Example: ("A","S",2020,12) against ("A","S",2021,1) has equal area and source, and
			// 2020 is less than 2021, so it returns -1 without checking the month.
			return year > key.year ? 1 : -1;
		}
		// Next compare month. If not equal return
		if ( month != key.month )
		{
			return month > key.month ? 1 : -1;
		}
		return 0;
	}

	@Override
	public boolean equals( final Object o )
	{
		if ( this == o )
		{
			return true;
		}
		if ( !( o instanceof DataSetSystemMetricsKey ) )
		{
			return false;
		}
		final DataSetSystemMetricsKey that = (DataSetSystemMetricsKey) o;
		// The equals method and hashCode use the same fields, so equal keys produce equal hashes.
		return year == that.year && month == that.month && Objects.equals( areaId, that.areaId );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( areaId, year, month );
	}
}
