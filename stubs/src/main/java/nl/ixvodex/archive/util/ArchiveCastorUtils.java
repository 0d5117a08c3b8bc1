// Stand-in for the maker's library class nl.ixvodex.archive.util.ArchiveCastorUtils: Castor reading and writing of the archive XML files.
package nl.ixvodex.archive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import nl.ixvodex.fews.common.config.CastorUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

public final class ArchiveCastorUtils {

    public static final String SCHEMA_LOCATION = "http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/";

    static {
        CastorUtils.initCastorConfig();
    }

    private ArchiveCastorUtils() {
    }

    public static Object unmarshal(Reader reader, String path, Class<?> clazz) throws IOException {
        try {
            return new Unmarshaller(clazz).unmarshal(reader);
        } catch (Exception e) {
            throw new IOException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }

    public static Object unmarshal(File file, Class<?> clazz) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return unmarshal(reader, file.getPath(), clazz);
        }
    }

    /**
     * Writes the object with the given root element and the archive schema location of schemaName.
     */
    public static void marshal(Writer writer, String path, Object castorObject, String rootElement, String schemaName) throws IOException {
        try (AutoCloseableXMLStreamWriter streamWriter = XmlUtils.createStreamWriter(writer, rootElement)) {
            Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
            marshaller.setRootElement(rootElement);
            marshaller.setSchemaLocation(SCHEMA_LOCATION + schemaName);
            marshaller.setValidation(false);
            marshaller.marshal(castorObject);
        } catch (Exception e) {
            throw new IOException("Could not write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Epoch millis of the date and time in the time zone (the time's own zone when it has one).
     */
    public static long getDateTime(Date date, Time time, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(date.getCentury() * 100 + date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSeconds());
        calendar.set(Calendar.MILLISECOND, time.getMilli());
        long millis = calendar.getTimeInMillis();
        if (time.isUTC()) {
            long offset = (time.getZoneHour() * 60L + time.getZoneMinute()) * 60000L;
            millis = millis + timeZone.getOffset(millis) - (time.isZoneNegative() ? -offset : offset);
        }
        return millis;
    }
}
