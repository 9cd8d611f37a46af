package soltetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One field element of an XML config file: its name and its other attributes by qualified name.
 */
public class ConfigParam {

    private String name;
    private Map<String, String> attributes = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when the element had no such attribute.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
