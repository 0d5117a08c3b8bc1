// Stand-in for the maker's library class nl.ixvodex.netcdf.NetcdfUtils: reads CF time series NetCDF files (FEWS layout).
package nl.ixvodex.netcdf;

import java.io.IOException;

import nl.ixvodex.util.Box;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.time.CalendarDateUnit;

public final class NetcdfUtils {

    private static final String[] STATION_VARIABLES = {"station_id", "stations", "station", "node_id"};

    private NetcdfUtils() {
    }

    /** The station id variable: cf_role timeseries_id, else one of the usual names, else null. */
    public static Variable getTimeSeriesIdVariable(NetcdfFile dataSet) {
        for (Variable variable : dataSet.getVariables()) {
            Attribute role = variable.findAttribute("cf_role");
            if (role != null && "timeseries_id".equals(role.getStringValue())) return variable;
        }
        for (String name : STATION_VARIABLES) {
            Variable variable = dataSet.findVariable(name);
            if (variable != null) return variable;
        }
        return null;
    }

    /** The station ids in station order, null when stationVariable is null. */
    public static String[] readStationIds(NetcdfFile dataSet, Variable stationVariable) throws IOException {
        if (stationVariable == null) return null;
        Array array = stationVariable.read();
        if (array instanceof ArrayChar && stationVariable.getRank() == 2) {
            ArrayChar chars = (ArrayChar) array;
            String[] ids = new String[stationVariable.getShape(0)];
            for (int i = 0; i < ids.length; i++) ids[i] = chars.getString(i).replace("\0", "").trim();
            return ids;
        }
        String[] ids = new String[(int) array.getSize()];
        for (int i = 0; i < ids.length; i++) ids[i] = String.valueOf(array.getObject(i)).trim();
        return ids;
    }

    /** True for a block of one location on its own time dimension (not the file's main time dimension). */
    public static boolean isNonEquidistant(Variable variable) {
        Dimension time = getTimeDimension(variable);
        if (time == null || "time".equals(time.getShortName())) return false;
        for (Dimension dimension : variable.getDimensions()) {
            if (dimension != time && dimension.getLength() > 1 && !"realization".equals(dimension.getShortName())) return false;
        }
        return true;
    }

    /**
     * Location and parameter of a non-equidistant variable: a station_id/location_id attribute, else the longest station id s for
     * which the name is param_s or s_param; null when neither.
     */
    public static Box<String, String> getLocationAndParameter(Variable variable, String[] stationIds) {
        String name = variable.getShortName();
        for (String attributeName : new String[]{"station_id", "location_id"}) {
            Attribute attribute = variable.findAttribute(attributeName);
            if (attribute != null && attribute.isString()) {
                String location = attribute.getStringValue();
                String parameter = name.replace("_" + location, "").replace(location + "_", "");
                return new Box<>(location, parameter);
            }
        }
        if (stationIds == null) return null;
        String best = null;
        for (String id : stationIds) {
            if ((name.endsWith("_" + id) || name.startsWith(id + "_")) && (best == null || id.length() > best.length())) best = id;
        }
        if (best == null) return null;
        String parameter = name.endsWith("_" + best) ? name.substring(0, name.length() - best.length() - 1) : name.substring(best.length() + 1);
        return new Box<>(best, parameter);
    }

    /** The time coordinate variable of the variable's time dimension, null when it has none or it is empty. */
    public static Variable getTimeVariableForVariable(Variable variable, NetcdfFile dataSet) {
        Dimension time = getTimeDimension(variable);
        if (time == null || time.getLength() == 0) return null;
        Variable coordinate = dataSet.findVariable(time.getShortName());
        if (coordinate != null && isTime(coordinate)) return coordinate;
        for (Variable candidate : dataSet.getVariables()) {
            if (candidate.getRank() == 1 && candidate.getDimension(0).equals(time) && isTime(candidate)) return candidate;
        }
        return null;
    }

    /** All values of a time variable in epoch milliseconds, honouring its units and calendar. */
    public static long[] readTimes(Variable timeVariable) throws IOException {
        Attribute calendar = timeVariable.findAttribute("calendar");
        CalendarDateUnit unit = CalendarDateUnit.of(calendar == null ? null : calendar.getStringValue(), timeVariable.getUnitsString());
        Array values = timeVariable.read();
        long[] times = new long[(int) values.getSize()];
        for (int i = 0; i < times.length; i++) times[i] = unit.makeCalendarDate(values.getDouble(i)).getMillis();
        return times;
    }

    private static Dimension getTimeDimension(Variable variable) {
        if (variable.getDataType() == DataType.CHAR || variable.getDataType() == DataType.STRING) return null;
        for (Dimension dimension : variable.getDimensions()) {
            Variable coordinate = variable.getParentGroup().findVariable(dimension.getShortName());
            if (coordinate != null && coordinate != variable && isTime(coordinate)) return dimension;
            if (coordinate == null && dimension.getShortName().startsWith("time")) return dimension;
        }
        return null;
    }

    private static boolean isTime(Variable variable) {
        Attribute standardName = variable.findAttribute("standard_name");
        Attribute axis = variable.findAttribute("axis");
        String units = variable.getUnitsString();
        return (standardName != null && "time".equals(standardName.getStringValue())) || (axis != null && "T".equals(axis.getStringValue()))
                || (units != null && units.contains(" since "));
    }
}
