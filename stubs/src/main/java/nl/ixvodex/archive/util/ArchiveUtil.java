// Stand-in for the maker's library class nl.ixvodex.archive.util.ArchiveUtil: paths, URLs, zips and NetCDF helpers of the archive.
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import nl.ixvodex.netcdf.NetcdfUtils;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.ZipUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;

public final class ArchiveUtil {

    private static final Logger log = LogManager.getLogger();

    /** The variable attribute that holds the FEWS timeSeriesSets XML of an archived data variable. */
    public static final String TIME_SERIES_SETS_ATTRIBUTE = "timeSeriesSets";

    private ArchiveUtil() {
    }

    /**
     * The local folder of a file URL such as file:////data/archive or file:///d:/archive.
     */
    public static File convertFileUrlToFile(String fileUrl) {
        try {
            return new File(URLDecoder.decode(new URL(fileUrl).getFile(), StandardCharsets.UTF_8));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a file URL: " + fileUrl, e);
        }
    }

    /**
     * The folder <data>/<yyyy> of the year of the time (GMT).
     */
    public static File getFolderForYear(File dataFolder, long time) {
        Calendar calendar = Calendar.getInstance(TimeZoneUtils.GMT);
        calendar.setTimeInMillis(time);
        return new File(dataFolder, String.valueOf(calendar.get(Calendar.YEAR)));
    }

    /**
     * The folder <year>/<MM> of the month of the time (GMT).
     */
    public static File getFolderForMonth(File yearFolder, long time) {
        Calendar calendar = Calendar.getInstance(TimeZoneUtils.GMT);
        calendar.setTimeInMillis(time);
        return new File(yearFolder, String.format("%02d", calendar.get(Calendar.MONTH) + 1));
    }

    /**
     * The parameter id of a data variable: for a non-equidistant block the parameter part of its name, else the variable name.
     */
    public static String getParameter(Variable variable, String[] stationIds) {
        if (NetcdfUtils.isNonEquidistant(variable)) {
            Box<String, String> locationAndParameter = NetcdfUtils.getLocationAndParameter(variable, stationIds);
            if (locationAndParameter != null) return locationAndParameter.getObject1();
        }
        return variable.getShortName();
    }

    /**
     * The path of the file relative to the base folder, without a leading separator; the file itself when it is not under the base folder.
     */
    public static File getRelativeFile(File file, File baseFolder) {
        java.nio.file.Path path = file.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path base = baseFolder.getAbsoluteFile().toPath().normalize();
        if (!path.startsWith(base)) return file;
        return new File(base.relativize(path).toString());
    }

    /**
     * The part of the url after the folder of the base url (the base url without its last segment); the url itself when it is not below it.
     */
    public static String getRelativeURL(String url, String baseUrl) {
        String folder = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
        return url.startsWith(folder) ? url.substring(folder.length()) : url;
    }

    /**
     * The xsd file name in the root element's xsi:schemaLocation, or null.
     */
    public static String getSchemaName(File xmlFile) throws IOException {
        try (InputStream in = new FileInputStream(xmlFile)) {
            return XmlUtils.getSchemaName(in);
        }
    }

    /**
     * The FEWS timeSeriesSets XML held by the variable, null when it has none.
     */
    public static String getTimeSeriesSetXml(Variable variable) {
        Attribute attribute = variable.findAttribute(TIME_SERIES_SETS_ATTRIBUTE);
        return attribute == null || !attribute.isString() ? null : attribute.getStringValue();
    }

    /**
     * Creates or replaces <areaFolder>/<area>.zip with the event files of the area. False when the folder is missing or the zip fails.
     */
    public static boolean zipAreaFolder(File areaFolder) {
        File zipFile = new File(areaFolder, areaFolder.getName() + ".zip");
        File[] files = areaFolder.listFiles(file -> file.isFile() && !file.getName().endsWith(".zip") && !file.getName().startsWith("."));
        if (files == null) return false;
        try {
            File tmpFile = File.createTempFile("area", ".zip.tmp", areaFolder);
            try {
                ZipUtils.zipFiles(files, areaFolder, tmpFile);
                Files.move(tmpFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmpFile.toPath());
            }
            return true;
        } catch (IOException e) {
            log.error("Could not zip area folder " + areaFolder, e);
            return false;
        }
    }
}
