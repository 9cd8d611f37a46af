/*
 * Holds the parts of a parsed LCC call number and builds a fixed-width, upper-case string from
 * them, so that call numbers can be compared as plain strings.
 */
package soltetec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LccNum {
    private String prefix="";   //the prefix before the call number
    private String sbjCode="";  //Subject code, e.g. Q, QA
    private double number=0;     //e.g. 8, 8.58, 1981.07
    private String cutter=" ";     //e.g. ".W45"
    private String remainder="";    //The remainder of the parameter after the parsed cutter
    
    public LccNum(){
        
    }
    /*--------------Key methods-------------*/
    
    public String getSortVal() {                               
        // Pads each part to a fixed width: prefix "", subject "QH", number 447.9, cutter "W45" and
        // remainder "2001" give "QH 000447.9000W45" plus nine spaces plus "02001.000".
        return (String.format("%s",getPrefix()) +
                String.format("%-3s",getSbjCode()) + 
                String.format("%011.4f", getNumber()) + 
                String.format("%-12s", getCutter()) +            
                getRmdrSortStr(getRemainder())).toUpperCase();
    }
        
    /*------------------------*/
    
    public String getSbjCode() {
        return sbjCode;
    }

    /**
     * Set the LCC subject code
     */
    public void setSbjCode(String sbjCode) {
        this.sbjCode = sbjCode;
    }

    public String getRemainder() {
        return remainder;
    }

    public void setRemainder(String remainder) {
        this.remainder = remainder;
    }
    
    public double getNumber() {
        return number;
    }

    public void setNumber(double number) {
        this.number = number;
    }

    public String getCutter() {
        return cutter;
    }

    public void setCutter(String cutter) {
        this.cutter = cutter;
    }
    
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    
    private String getRmdrSortStr(String remainder) {
        String s="";        
        // Each match is a non-digit run, a number and a trailing non-digit run. The number is
        // zero-padded to nine characters with three decimals, so "v.12" becomes "v.00012.000", and
        // a remainder without digits yields "".
        Pattern p = Pattern.compile("([\\D]*)([\\d]+(\\.[\\d]+){0,1})([\\D]*)");
        Matcher m = p.matcher(remainder);
        while(m.find()) {
           s+= String.format("%s%09.3f%s",m.group(1),Float.parseFloat(m.group(2)),m.group(4)); 
        }
        
        return s;
    }    
}
