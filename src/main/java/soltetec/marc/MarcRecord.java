/*
 * Collects one MARC record: a leader string plus separate lists of control fields and data fields,
 * each kept in insertion order. The lists stay null until the first add, so the unfiltered getters
 * can return null, while the tag-filtered getters always return a fresh list that is empty when
 * nothing matches.
 */
package soltetec.marc;

import java.util.ArrayList;
import java.util.List;

public class MarcRecord {
    
    private String leader;  
    private ArrayList<ControlField> controlFieldList;
    private ArrayList<DataField> dataFieldList;
    
    
    public String getLeader() {
        return leader;
    }
    
    public List<DataField> getDataFields() {
        return dataFieldList;
    }
    
    /**
     * Matches the tag by exact string equality, e.g. "650" finds every 650 field in stored order;
     * each stored data field needs a non-null tag.
     */
    public List<DataField> getDataFields(String tag) {
        List<DataField> result = new ArrayList<DataField>();
        if(dataFieldList!=null) {
            for(DataField dataField : dataFieldList) {
                if(dataField.getTag().equals(tag))
                    result.add(dataField);
            }
        }
        return result;
    }
    
    public List<ControlField> getControlFields() {
        return controlFieldList;
    }
    
    /**
     * Compares with tag.equals, so the argument must be non-null while stored control field tags
     * may be null.
     */
    public List<ControlField> getControlFields(String tag) {
        List<ControlField> result = new ArrayList<ControlField>();
        if(controlFieldList!=null) {
            for(ControlField controlField : controlFieldList) {
                if(tag.equals(controlField.getTag()))
                    result.add(controlField);
            }
        }
        return result;
    }
    
    public void setLeader(String leader) {
        this.leader = leader;
    }
    
    public void addControlField(ControlField controlField) {
        if(this.controlFieldList==null)
            this.controlFieldList = new ArrayList<ControlField>();
        this.controlFieldList.add(controlField);
    }
    
    /**
     * Appends in the given order after any fields already present; duplicates are kept.
     */
    public void addControlFields(List<ControlField> controlFieldList) {
        if(this.controlFieldList==null)
            this.controlFieldList = new ArrayList<ControlField>();
        this.controlFieldList.addAll(controlFieldList);
    }

    public void addDataField(DataField dataField) {
        if(this.dataFieldList==null)
            this.dataFieldList = new ArrayList<DataField>();
        this.dataFieldList.add(dataField);
    }

    public void addDataFields(List<DataField> fieldList) {
        if(this.dataFieldList==null)
            this.dataFieldList = new ArrayList<DataField>();
        this.dataFieldList.addAll(fieldList);
    }
}
