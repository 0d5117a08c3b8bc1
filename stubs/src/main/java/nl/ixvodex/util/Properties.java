// Stand-in for the maker's library class nl.ixvodex.util.Properties: an ordered list of typed key/value pairs.
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.List;

public final class Properties {

    public static final Properties NONE = new Properties();

    private final List<String> keys = new ArrayList<>();
    private final List<PropertyType> types = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** Adds an entry; value is a String, Integer, Boolean, Float, Double or Long (date time, epoch ms) as type says. */
    public Properties add(String key, PropertyType type, Object value) {
        if (this == NONE) throw new UnsupportedOperationException();
        keys.add(key);
        types.add(type);
        values.add(value);
        return this;
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return keys.get(i);
    }

    public PropertyType getType(int i) {
        return types.get(i);
    }

    public String getString(int i) {
        return (String) values.get(i);
    }

    public int getInt(int i) {
        return (Integer) values.get(i);
    }

    public boolean getBool(int i) {
        return (Boolean) values.get(i);
    }

    public float getFloat(int i) {
        return (Float) values.get(i);
    }

    public double getDouble(int i) {
        return (Double) values.get(i);
    }

    public long getDateTime(int i) {
        return (Long) values.get(i);
    }
}
