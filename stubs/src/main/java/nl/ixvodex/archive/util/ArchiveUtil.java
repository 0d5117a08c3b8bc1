// Stand-in for the maker's library class nl.ixvodex.archive.util.ArchiveUtil: paths and NetCDF helpers of the archive.
package nl.ixvodex.archive.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.Box;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;

public final class ArchiveUtil {

    /** The variable attribute that holds the FEWS timeSeriesSets XML of an archived data variable. */
    public static final String TIME_SERIES_SETS_ATTRIBUTE = "timeSeriesSets";

    private ArchiveUtil() {
    }

    /** The local folder of a file URL such as file:////data/archive or file:///d:/archive. */
    public static File convertFileUrlToFile(String fileUrl) {
        try {
            return new File(URLDecoder.decode(new URL(fileUrl).getFile(), StandardCharsets.UTF_8));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a file URL: " + fileUrl, e);
        }
    }

    /** The parameter id of a data variable: for a non-equidistant block the parameter part of its name, else the variable name. */
    public static String getParameter(Variable variable, String[] stationIds) {
        if (NetcdfUtils.isNonEquidistant(variable)) {
            Box<String, String> locationAndParameter = NetcdfUtils.getLocationAndParameter(variable, stationIds);
            if (locationAndParameter != null) return locationAndParameter.getObject1();
        }
        return variable.getShortName();
    }

    /** The path of file relative to baseFolder (empty for the folder itself); a file outside baseFolder is returned unchanged. */
    public static File getRelativeFile(File file, File baseFolder) {
        Path path = file.getAbsoluteFile().toPath().normalize();
        Path base = baseFolder.getAbsoluteFile().toPath().normalize();
        if (!path.startsWith(base)) return file;
        return new File(base.relativize(path).toString());
    }

    /** The FEWS timeSeriesSets XML held by the variable, null when it has none. */
    public static String getTimeSeriesSetXml(Variable variable) {
        Attribute attribute = variable.findAttribute(TIME_SERIES_SETS_ATTRIBUTE);
        return attribute == null || !attribute.isString() ? null : attribute.getStringValue();
    }
}
