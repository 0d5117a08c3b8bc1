// Stand-in for the maker's library class nl.ixvodex.archive.util.ArchiveMetadataUtil.
package nl.ixvodex.archive.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.ClasspathSchemaFactory;
import nl.ixvodex.util.XmlUtils;

public final class ArchiveMetadataUtil {

    private static final ClasspathSchemaFactory SCHEMAS = new ClasspathSchemaFactory(ArchiveMetadataUtil.class, "/");

    private ArchiveMetadataUtil() {
    }

    /**
     * True when the file names the given schema in its xsi:schemaLocation and validates against it; false for malformed or invalid xml.
     * Throws only when the file can not be read.
     */
    public static boolean verifySchema(File xmlFile, String schemaName) throws IOException {
        String xmlText = new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8);
        try {
            if (!schemaName.equals(XmlUtils.getSchemaName(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8))))) return false;
            XmlUtils.validate(xmlFile.getPath(), xmlText, SCHEMAS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
