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

    private static final long DAY = 86400000L;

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
     * The path of a THREDDS data set (its urlPath) relative to the catalogue's folder below /thredds/catalog/, e.g.
     * http://h/thredds/catalog/ext/catalog.xml and ext/2020/a.nc give 2020/a.nc; the url path itself when it is not below that folder.
     */
    public static String getRelativePathForThreddsCatalogueURL(String threddsCatalogueUrl, String dataSetUrlPath) {
        String path = dataSetUrlPath.startsWith("/") ? dataSetUrlPath.substring(1) : dataSetUrlPath;
        int index = threddsCatalogueUrl.indexOf("/thredds/catalog/");
        if (index == -1) return path;
        String catalogue = threddsCatalogueUrl.substring(index + "/thredds/catalog/".length());
        String folder = catalogue.substring(0, catalogue.lastIndexOf('/') + 1);
        return path.startsWith(folder) ? path.substring(folder.length()) : path;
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

    /**
     * The time as dd-MM-yyyy HH:mm in GMT, the format of the task run log.
     */
    public static String getDisplayTime(long time) {
        return java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(time));
    }

    /**
     * The time of day of a schedule time as HH:mm in GMT.
     */
    public static String getScheduleDisplayTime(long time) {
        long minutes = Math.floorMod(time, DAY) / 60000L;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Today's GMT date with the time of day of the given time; Long.MIN_VALUE and Long.MAX_VALUE stay as they are.
     */
    public static long getTimeForCurrentDay(long time) {
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) return time;
        long now = System.currentTimeMillis();
        return now - Math.floorMod(now, DAY) + Math.floorMod(time, DAY);
    }

    /**
     * Creates the folder and its missing parents.
     */
    public static void createFolder(File folder) throws IOException {
        if (!folder.mkdirs() && !folder.isDirectory()) throw new IOException("Can not create folder " + folder);
    }
}
