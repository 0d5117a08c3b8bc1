/*
 * Keeps running totals of size and data set count for one period, starting at zero, and each
 * increment call adds to both.
 */
package nl.ixvodex.archiveserver.systemmetrics;

public class SinglePeriodSystemMetrics
{
	private float size = 0;
	private int dataSetCount = 0;

	public void increment( final float size, final int count )
	{
		this.size += size;
		this.dataSetCount += count;
	}

	public float getSize()
	{
		return size;
	}

	public int getDataSetCount()
	{
		return dataSetCount;
	}
}
