// Stand-in for the maker's library class nl.ixvodex.netcdf.NetcdfScalarTimeSeriesParser: reads the scalar time series of a FEWS NetCDF file.
package nl.ixvodex.netcdf;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class NetcdfScalarTimeSeriesParser {

    /**
     * Gives the handler one series per data variable (a variable on a time dimension), station and ensemble member. Variables without
     * a time dimension and grids (no station dimension) give none. The ensemble id is the realization dimension's name, null without one.
     */
    public void parse(File file, SimpleTimeSeriesContentHandler handler) throws IOException {
        try (NetcdfFile dataSet = NetcdfFile.open(file.getAbsolutePath())) {
            Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(dataSet);
            String[] stationIds = NetcdfUtils.readStationIds(dataSet, stationVariable);
            Dimension stationDimension = stationVariable == null || stationVariable.getRank() == 0 ? null : stationVariable.getDimension(0);
            for (Variable variable : dataSet.getVariables()) {
                if (NetcdfUtils.getTimeVariableForVariable(variable, dataSet) == null) continue;
                Dimension realization = getRealizationDimension(variable, dataSet);
                String ensembleId = realization == null ? null : realization.getShortName();
                int members = realization == null ? 1 : realization.getLength();
                if (NetcdfUtils.isNonEquidistant(variable)) {
                    Box<String, String> locationAndParameter = NetcdfUtils.getLocationAndParameter(variable, stationIds);
                    if (locationAndParameter == null) continue;
                    add(handler, locationAndParameter.getObject1(), locationAndParameter.getObject0(), ensembleId, members);
                    continue;
                }
                if (stationDimension == null || !variable.getDimensions().contains(stationDimension)) continue;
                for (String stationId : stationIds) {
                    add(handler, variable.getShortName(), stationId, ensembleId, members);
                }
            }
        }
    }

    private static void add(SimpleTimeSeriesContentHandler handler, String parameterId, String locationId, String ensembleId, int members) {
        for (int i = 0; i < members; i++) {
            handler.add(new TimeSeriesArray(new TimeSeriesHeader(parameterId, locationId, ensembleId)));
        }
    }

    /** The dimension named realization, or whose coordinate variable has standard_name realization; null when none. */
    private static Dimension getRealizationDimension(Variable variable, NetcdfFile dataSet) {
        for (Dimension dimension : variable.getDimensions()) {
            if ("realization".equals(dimension.getShortName())) return dimension;
            Variable coordinate = dataSet.findVariable(dimension.getShortName());
            Attribute standardName = coordinate == null ? null : coordinate.findAttribute("standard_name");
            if (standardName != null && "realization".equals(standardName.getStringValue())) return dimension;
        }
        return null;
    }
}
