package nl.ixvodex.archiveserver.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.archive.util.ArchiveMetadataUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The output file and the backup folder of the data management tool, read from DataManagementTool.xml. Tags like $archive.example$ are replaced
 * by system properties, as in the archive server config.
 */
public class DataManagementToolConfig {
	private static final Logger log = LogManager.getLogger();

	private boolean valid = false;
	private File outputFile = null;
	private File backupFolder = null;

	public synchronized void init(File configFile) {
		valid = false;
		outputFile = null;
		backupFolder = null;
		try {
			if (!configFile.exists()) {
				log.info("No data management tool config " + configFile);
				return;
			}
			if (!ArchiveMetadataUtil.verifySchema(configFile, "dataManagementTool.xsd")) {
				log.error("Data management tool config " + configFile + " is not valid against dataManagementTool.xsd");
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(configFile).getDocumentElement();
			outputFile = getFile(root, "outputFile");
			backupFolder = getFile(root, "backupFolder");
			valid = outputFile != null;
		}
		catch (Exception e) {
			log.error("Data management tool config " + configFile + " could not be read", e);
		}
	}

	private static File getFile(Element root, String name) {
		NodeList nodes = root.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0) return null;
		return new File(ArchiveServerConfig.resolveTags(nodes.item(0).getTextContent().trim())).getAbsoluteFile();
	}

	public synchronized boolean isValid() {
		return valid;
	}

	public synchronized File getOutputFile() {
		return outputFile;
	}

	public synchronized File getBackupFolder() {
		return backupFolder;
	}
}
