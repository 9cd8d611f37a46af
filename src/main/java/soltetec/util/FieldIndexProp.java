/*
 * Describes how one configured index field picks subfields from a MARC data field: an include set,
 * an exclude set, the joining string and whether only the first field is used. The code sets are
 * parsed from comma-separated strings and keep their first-seen order.
 */
package soltetec.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class FieldIndexProp {
    
    private String fieldName;
    private LinkedHashSet<Character> subfieldsIncl;
    private LinkedHashSet<Character> subfieldsExcl;
    private String sfConcatStr = " "; 
    boolean firstFieldOnly;
    private boolean sfConcatOrder;
    
    public FieldIndexProp() {
        
    }
    
    public FieldIndexProp(String fieldName, String subfieldIncl, String subfieldExcl, String sfConcatStr, boolean firstFieldOnly) {
        this.fieldName = fieldName;
        // Overwrites the default " " even when the argument is null.
        this.sfConcatStr = sfConcatStr;
        
        this.subfieldsIncl = getSubFieldCodeList(subfieldIncl);
        this.subfieldsExcl = getSubFieldCodeList(subfieldExcl);
        
        this.firstFieldOnly = firstFieldOnly;
    }
    
    /**
     * A code is indexed if the include set lists it, or if an exclude set is given and does not
     * list it; with both sets empty nothing is indexed. E.g. include "a,b" accepts 'a' through the
     * list, and exclude "6" accepts every code but '6'.
     */
    public boolean indexSubfield(char code) {
        return (subfieldsIncl!=null && subfieldsIncl.contains(code)) || 
                (subfieldsExcl!=null && !subfieldsExcl.isEmpty() && !subfieldsExcl.contains(code));
    }

    public String getFieldName() {
        return fieldName;
    }

    public Set<Character> getSubfieldsIncl() {
        return subfieldsIncl;
    }
    
    public Set<Character> getSubfieldsExcl() {
        return subfieldsExcl;
    }

    public String getSfConcatStr() {
        return sfConcatStr;
    }

    public boolean isFirstFieldOnly() {
        return firstFieldOnly;
    }

    public void setSfConcatStr(String sfConcatStr) {
        this.sfConcatStr = sfConcatStr;
    }

    public void setFirstFieldOnly(boolean firstFieldOnly) {
        this.firstFieldOnly = firstFieldOnly;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    public void setSubfieldsIncl(String subfieldsIncl) {
        this.subfieldsIncl = getSubFieldCodeList(subfieldsIncl);
    }
    
    public void setSubfieldsExcl(String subfieldsExcl) {
        this.subfieldsExcl = getSubFieldCodeList(subfieldsExcl);
    }
    
    
    /**
     * Only single-character items become codes, so "a,b,cd" gives {a, b} and duplicates collapse;
     * the string must not be null.
     */
    private LinkedHashSet<Character> getSubFieldCodeList(String subFields) {
        LinkedHashSet<Character> subfieldCodeList = new LinkedHashSet<Character>();
        String[] fields = subFields.split(",");
        for(String field : fields) {
            if(field.length()==1) {
                subfieldCodeList.add(field.charAt(0));
            }
        }
        
        return subfieldCodeList;
    }

    public boolean isSfConcatOrder() {
        return sfConcatOrder;
    }

    public void setSfConcatOrder(boolean sfConcatOrder) {
        this.sfConcatOrder = sfConcatOrder;
    }
    
    
}
