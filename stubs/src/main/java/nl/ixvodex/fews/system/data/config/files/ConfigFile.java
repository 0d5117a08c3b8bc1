// Stand-in for the maker's library class nl.ixvodex.fews.system.data.config.files.ConfigFile: the config file a setting came from.
package nl.ixvodex.fews.system.data.config.files;

public final class ConfigFile {

    /** No config file. */
    public static final ConfigFile NONE = new ConfigFile("none");

    private final String name;

    public ConfigFile(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
