/*
 * Keeps one labelled row of totals, keyed by index name, where each key holds a running sum of
 * size and data set count. Counts come back as ints; sizes come back as formatted text. A key that
 * was never added reads as 0 or "0".
 */
package nl.ixvodex.archiveserver.gui.systemmetrics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.archiveserver.systemmetrics.SinglePeriodSystemMetrics;

public class StatisticsRow {
  private final NumberFormat numberFormat = new DecimalFormat("##.##");
  private final String identifier;
  private final Map<String, SinglePeriodSystemMetrics> stats = new HashMap<>();

  public StatisticsRow(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void add(String key, SinglePeriodSystemMetrics singlePeriodSystemMetrics) {
    // The first add for a key creates an empty accumulator. Later adds for the same key merge into
    // it instead of replacing it.
    stats.putIfAbsent(key, new SinglePeriodSystemMetrics());
    stats.get(key).increment(singlePeriodSystemMetrics.getSize(), singlePeriodSystemMetrics.getDataSetCount());
  }

  public int getDataSetCount(String index) {
    if (stats.containsKey(index)) {
      return stats.get(index).getDataSetCount();
    }
    return 0;
  }

  public String getDataSetSize(String index) {
    if (stats.containsKey(index)) {
      // The stored size is divided by 1048576 (2^20) and printed with at most two decimals. For
      // example, 1572864 gives "1.5".
      return numberFormat.format(stats.get(index).getSize()/1048576f);
    }
    return "0";
  }
}
