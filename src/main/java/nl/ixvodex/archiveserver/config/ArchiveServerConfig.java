package nl.ixvodex.archiveserver.config;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The archive server config, read from the archiveServerConfig.xml that the servlet context init parameter ArchiveServerConfig names.
 * Tags like $archive.example$ in the values are replaced by system properties.
 */
public class ArchiveServerConfig {
	private static final Logger log = LogManager.getLogger();

	private static final String[] REQUIRED = { "archiveServerName", "elasticSearchCatalogueURL", "elasticFolder",
		"configFolder", "logFolder", "cacheFolder", "systemMetricsFolder" };

	private final File archiveServerConfigFile;
	private Element root = null;
	private boolean valid = false;
	private final Set<String> searchAttributes = new LinkedHashSet<>();

	public ArchiveServerConfig(File archiveServerConfigFile) {
		this.archiveServerConfigFile = archiveServerConfigFile;
		if (archiveServerConfigFile == null || !archiveServerConfigFile.exists()) {
			log.error("Archive server config file " + archiveServerConfigFile + " does not exist");
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(archiveServerConfigFile).getDocumentElement();
			for (String name : REQUIRED) {
				if (getText(name) == null) {
					log.error("Required element " + name + " is missing in " + archiveServerConfigFile);
					return;
				}
			}
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if ("searchAttribute".equals(child.getLocalName())) searchAttributes.add(resolveTags(child.getTextContent().trim()));
			}
			new URL(getBaseUrlArchiveData());
			valid = true;
		}
		catch (Exception e) {
			log.error("Archive server config file " + archiveServerConfigFile + " could not be read", e);
		}
	}

	static String resolveTags(String text) {
		try {
			return TextUtils.replaceTags(text, '$', '$', System::getProperty);
		}
		catch (ParseException e) {
			return text;
		}
	}

	private String getText(String name) {
		if (root == null) return null;
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (name.equals(child.getLocalName())) {
				String text = child.getTextContent().trim();
				return text.isEmpty() ? null : resolveTags(text);
			}
		}
		return null;
	}

	private File getFile(String name) {
		String path = getText(name);
		return path == null ? null : new File(path);
	}

	public File getArchiveServerConfigFile() {
		return archiveServerConfigFile;
	}

	public boolean isValid() {
		return valid;
	}

	public String getArchiveServerName() {
		return getText("archiveServerName");
	}

	public String getBaseUrlArchiveData() {
		String url = getText("baseUrlArchiveRootFolder");
		return url != null ? url : getText("baseUrlArchiveData");
	}

	public File getArchiveDataFolder() {
		return ArchiveUtil.convertFileUrlToFile(getBaseUrlArchiveData());
	}

	public String getBaseUrlFileServer() {
		return getText("baseUrlFileServer");
	}

	public String getElasticSearchCatalogueURL() {
		return getText("elasticSearchCatalogueURL");
	}

	public File getElasticFolder() {
		return getFile("elasticFolder");
	}

	public File getConfigFolder() {
		return getFile("configFolder");
	}

	public File getLogFolder() {
		return getFile("logFolder");
	}

	public File getCacheFolder() {
		return getFile("cacheFolder");
	}

	public File getEventsFolder() {
		return getFile("eventsFolder");
	}

	public File getDataSetImportFolder() {
		return getFile("dataSetImportFolder");
	}

	public File getHistoricalEventsExportFolder() {
		return getFile("historicalEventsExportFolder");
	}

	public File getSystemMetricsFolder() {
		return getFile("systemMetricsFolder");
	}

	/** The folder of the health check results and backups, outside the data folder; by default healthchecks in the log folder. */
	public File getHealthCheckFolder() {
		File folder = getFile("healthCheckFolder");
		return folder != null ? folder : new File(getLogFolder(), "healthchecks");
	}

	public File getCatalogueIndexFolder() {
		return getFile("catalogueIndexFolder");
	}

	public Set<String> getSearchAttributes() {
		return Collections.unmodifiableSet(searchAttributes);
	}

	public boolean isIndexForecastTimeSeries() {
		return Boolean.parseBoolean(getText("indexForecastTimeSeries"));
	}
}
