// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.observed.MetaDataWriter: writes an observed metaData.xml.
package nl.ixvodex.archive.util.metadata.observed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;

public final class MetaDataWriter {

    private MetaDataWriter() {
    }

    public static void writeXml(NetcdfMetaDataComplexType metaData, File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            ArchiveCastorUtils.marshal(writer, file.getPath(), metaData, "netcdfMetaData", "netcdfMetaData.xsd");
        }
    }
}
