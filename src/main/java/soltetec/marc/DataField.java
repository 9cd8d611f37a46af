/*
 * Holds one MARC data field: a tag, two indicator characters and an ordered list of subfields,
 * with lookups by subfield code. The subfield list is created lazily by the add methods, so a
 * field built with the no-argument constructor has no list until the first add.
 */
package soltetec.marc;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a MARC data field
 */
public class DataField {
    
    private String tag;
    private char ind1;
    private char ind2;    
    private List<Subfield> subFieldList;
    
    public DataField() {
        
    }
    
        
    /**
     * The tag must be exactly three digits. For "245" all four values are stored, while for "24A"
     * nothing is stored and every field keeps its default (null tag and list, zero indicators).
     */
    public DataField(String tag, char ind1, char ind2, List<Subfield> fieldList) {
        if (tag.matches("[\\d]{3}")) {
            this.tag = tag;
            this.ind1 = ind1;
            this.ind2 = ind2;
            this.subFieldList = fieldList;
        }
    }
    
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public char getInd1() {
        return ind1;
    }

    public void setInd1(char ind1) {
        this.ind1 = ind1;
    }

    public char getInd2() {
        return ind2;
    }

    public void setInd2(char ind2) {
        this.ind2 = ind2;
    }
    
    public List<Subfield> getSubFields() {
        return subFieldList;
    }

    /**
     * Returns a new list of every subfield with the code, in stored order, or an empty list when
     * none match; the subfield list must already exist.
     */
    public List<Subfield> getSubfields(char subFieldCode) {
        List<Subfield> result = new ArrayList<Subfield>();
        for(Subfield subfield : subFieldList) {
            if(subFieldCode==subfield.getCode())
                result.add(subfield);
        }         
        return result;
    }

    
    public void addSubField(Subfield subField) {
        if(this.subFieldList==null)
            this.subFieldList = new ArrayList<Subfield>();        
        this.subFieldList.add(subField);
    }
    
    public void addSubFields(ArrayList<Subfield> subFieldList) {
        if(this.subFieldList==null)
            this.subFieldList = new ArrayList<Subfield>();        
        this.subFieldList.addAll(subFieldList);
    }
    
    public Subfield get1stSubfield(char subfieldCode) {
        Subfield result = null;
        for(Subfield subfield : subFieldList) {
            if(subfieldCode==subfield.getCode()) {
                result = subfield;
                break;
            }
        }
        return result;
    }
}
