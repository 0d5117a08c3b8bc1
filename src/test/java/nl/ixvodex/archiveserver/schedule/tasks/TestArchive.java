package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * A small archive in a folder: the example config pointed at it, NetCDF-3 files in the FEWS layout and their metaData.xml files.
 */
public final class TestArchive {

    public static final String NS = "xmlns='http://www.ixvodex.nl/fews/archive' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation="
            + "'http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/";
    public static final String TIME = "date='2020-01-05' time='10:00:00'";

    private TestArchive() {
    }

    /** The example config with its folders under root, forecast time series indexed, and a Sources.xml naming src1. */
    public static File config(File root) throws Exception {
        String text = new String(Files.readAllBytes(new File("example/archiveServerConfig.xml").toPath()), StandardCharsets.UTF_8)
                .replace("$archive.example$", root.getAbsolutePath())
                .replace("</archiveServerConfig>", "<indexForecastTimeSeries>true</indexForecastTimeSeries></archiveServerConfig>");
        write(new File(root, "config/Sources.xml"), "<sources " + NS + "sources.xsd'><source id='src1'/></sources>");
        return write(new File(root, "archiveServerConfig.xml"), text);
    }

    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static File dataSetFolder(File dataFolder, LocalDate date, String areaId, String name) {
        return new File(dataFolder, String.format("%d/%02d/%s/%d/%s", date.getYear(), date.getMonthValue(), areaId, date.getDayOfMonth(), name));
    }

    /** An observed data set (metaData.xml with the given version attribute, "" for none) with data.nc of parameter H.obs at loc1 and loc2. */
    public static File observed(File folder, String areaId, String version) throws Exception {
        netcdf(new File(folder, "data.nc"), "H.obs", "external historical", null);
        return write(new File(folder, "metaData.xml"), "<netcdfMetaData " + NS + "netcdfMetaData.xsd'" + version + "><netcdf><relativeFilePath>data.nc</relativeFilePath>"
                + "<valueType>scalar</valueType><timeSeriesType>observed</timeSeriesType><areaId>" + areaId + "</areaId><sourceId>src1</sourceId>"
                + "<creationTime " + TIME + "/><startTime " + TIME + "/><endTime date='2020-01-05' time='11:00:00'/>"
                + "<header><parameterId>H.obs</parameterId><locationId>loc1</locationId><locationId>loc2</locationId></header></netcdf></netcdfMetaData>");
    }

    /** A simulated data set with timeseries/sim.nc of parameter H.sim at loc1 and loc2. */
    static File simulated(File folder, String areaId) throws Exception {
        netcdf(new File(folder, "timeseries/sim.nc"), "H.sim", "simulated forecasting", null);
        return write(new File(folder, "metaData.xml"), "<simulationMetaData " + NS + "simulationMetaData.xsd' version='0'><areaId>" + areaId + "</areaId>"
                + "<sourceId>src2</sourceId><workflowId>wf</workflowId><time0 " + TIME + "/><dispatchTime " + TIME + "/><creationTime " + TIME + "/>"
                + "<netcdf><relativeFilePath>timeseries/sim.nc</relativeFilePath><header><parameterId>H.sim</parameterId><locationId>loc1</locationId>"
                + "<locationId>loc2</locationId></header></netcdf><property key='model' value='sobek'/></simulationMetaData>");
    }

    /**
     * A FEWS scalar time series file: time (minutes since 1970), station_id (cf_role timeseries_id) loc1 and loc2, and the data
     * variable holding its timeSeriesSets XML; with analysis_time when analysisTime is not null.
     */
    public static void netcdf(File file, String parameterId, String timeSeriesType, Double analysisTime) throws Exception {
        file.getParentFile().mkdirs();
        NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        writer.addDimension(null, "time", 2);
        writer.addDimension(null, "stations", 2);
        writer.addDimension(null, "char_leng_id", 8);
        Variable time = writer.addVariable(null, "time", DataType.DOUBLE, "time");
        writer.addVariableAttribute(time, new Attribute("units", "minutes since 1970-01-01 00:00:00.0 +0000"));
        writer.addVariableAttribute(time, new Attribute("standard_name", "time"));
        Variable stations = writer.addVariable(null, "station_id", DataType.CHAR, "stations char_leng_id");
        writer.addVariableAttribute(stations, new Attribute("cf_role", "timeseries_id"));
        Variable data = writer.addVariable(null, parameterId, DataType.FLOAT, "time stations");
        writer.addVariableAttribute(data, new Attribute("timeSeriesSets", "<timeSeriesSets xmlns='http://www.ixvodex.nl/fews'><timeSeriesSet>"
                + "<moduleInstanceId>Import</moduleInstanceId><valueType>scalar</valueType><parameterId>" + parameterId + "</parameterId>"
                + "<locationId>loc1</locationId><locationId>loc2</locationId><timeSeriesType>" + timeSeriesType + "</timeSeriesType>"
                + "<timeStep unit='hour'/></timeSeriesSet></timeSeriesSets>"));
        Variable analysis = analysisTime == null ? null : writer.addVariable(null, "analysis_time", DataType.DOUBLE, "");
        if (analysis != null) writer.addVariableAttribute(analysis, new Attribute("units", "minutes since 1970-01-01 00:00:00.0 +0000"));
        writer.addGroupAttribute(null, new Attribute("institution", "test"));
        writer.create();
        writer.write(time, ArrayDouble.factory(new double[]{26_310_600, 26_310_660}));
        ArrayChar.D2 ids = new ArrayChar.D2(2, 8);
        ids.setString(0, "loc1");
        ids.setString(1, "loc2");
        writer.write(stations, ids);
        if (analysis != null) writer.write(analysis, ArrayDouble.factory(DataType.DOUBLE, new int[0], new double[]{analysisTime}));
        writer.close();
    }
}
