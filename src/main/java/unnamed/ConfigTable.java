package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a key-value pair defined as a configuration table. The keys and
 * values are separated using the '=' delimiter. It can load from a table from
 * a given file path, or from a static string array.
 */
public final class ConfigTable {
    private final Hashtable entries;
    public ConfigTable(String filePath) {
        this(StringTable.load(filePath));
    }

    public ConfigTable(String[] config) {
        entries = new Hashtable(config.length);

        // Lines without '=' are ignored, as are keys that are empty or start with '#'. The value
        // is everything after the first '=', trimmed. Example: " a = b=c " gives key "a", value
        // "b=c".
        for(int i = 0, indx; i < config.length; i++) {
            
            if((indx = config[i].indexOf('=')) != -1) {

                String key;
                if((key = config[i].substring(0, indx).trim()).length() > 0 &&
                    key.charAt(0) != '#') {

                    // A later line with the same key replaces the earlier value.
                    entries.put(key, config[i].substring(indx + 1).trim());

                }
            }
        }
    }

    private String[] keys() {
        Enumeration enumeration      = entries.keys();

        String[] keys = new String[entries.size()];
        for(int i = 0; i < keys.length; i++)
            keys[i] = (String) enumeration.nextElement();

        return keys;
    }

    /**
     * Returns null for a missing key.
     */
    public final String get(String name) {
        return (String) entries.get(name);
    }

    /**
     * Equal when both tables hold the same keys with equal values, whatever their order.
     */
    public final boolean equals(Object other) {
        if(other instanceof ConfigTable) {
            ConfigTable table  = (ConfigTable) other;
            String[] keys      = keys();
            String[] tblKeys   = table.keys();

            boolean equals = true;

            if(keys.length == tblKeys.length) {
                for(int i = 0; i < keys.length; i++) {
                    if(!get(keys[i]).equals(table.get(keys[i]))) {

                        equals = false;
                        break;
                    }
                }
            } else
                equals = false;

            return equals;
        }

        return false;
    }

    public final int hashCode() {
        int hash = 0;
        String[] keys = keys();
        for(int i = 0; i < keys.length; i++)
            hash += keys[i].hashCode() ^ get(keys[i]).hashCode();
        return hash;
    }

    public final String toString() {
        return entries.toString();
    }
}
