// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataWriter: writes an external forecast metaData.xml.
package nl.ixvodex.archive.util.metadata.externalforecast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;

public final class ExternalForecastMetaDataWriter {

    private ExternalForecastMetaDataWriter() {
    }

    public static void writeXml(ExternalForecastMetaDataComplexType metaData, File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            ArchiveCastorUtils.marshal(writer, file.getPath(), metaData, "externalForecastMetaData", "externalForecastMetaData.xsd");
        }
    }
}
