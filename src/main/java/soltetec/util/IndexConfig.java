/*
 * Maps a MARC tag to the list of FieldIndexProp entries that describe how that tag is indexed. The
 * map is created on the first add, and entries for the same tag accumulate in insertion order.
 */
package soltetec.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold the configuration of fields in the marcRecord class that will be index
 */
public class IndexConfig {
    private Map<String, List<FieldIndexProp>> configMap;
    
    public IndexConfig() {
        
    }
    
    public void add(String tag, List<FieldIndexProp> propList) {
        if(configMap==null) {
            configMap = new HashMap<String, List<FieldIndexProp>>();            
        }
        
        // Appends to the tag's existing list, so adding the same tag twice keeps both sets of
        // properties.
        List<FieldIndexProp> fieldPropList = configMap.get(tag);
        
        if(fieldPropList==null)
            fieldPropList = new ArrayList<FieldIndexProp>();
        
        fieldPropList.addAll(propList);
        configMap.put(tag, fieldPropList);
    }
    
    public void add(String tag, FieldIndexProp prop) {
        if(configMap==null) {
            configMap = new HashMap<String, List<FieldIndexProp>>();            
        }
        
        List<FieldIndexProp> fieldPropList = configMap.get(tag);
        
        if(fieldPropList==null)
            fieldPropList = new ArrayList<FieldIndexProp>();
        
        fieldPropList.add(prop);
        configMap.put(tag, fieldPropList);
    }
    
    /**
     * Retrieve the index properties
     * @param tag
     * @return 
     */
    public List<FieldIndexProp> getIndexProp(String tag) {
        // Returns the stored list itself, or null when nothing was added or the tag is unknown.
        return configMap!=null?configMap.get(tag):null;
    }
    
}
