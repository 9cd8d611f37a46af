/*
 * Parses library call numbers and maps them to class groups using two lookup tables read from
 * class-path resources next to this class. The constructor fills the static LCCTbl (subject
 * letters to number ranges) and deweyTbl (sorted class start points), which every instance shares,
 * so both are empty until the first instance is built. Callers parse with parseLcc or getDewey and
 * pass the result to getLccGrp or getDeweyClass.
 */
package soltetec.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util tool for to parse the call number
 */
public class CallnumberUtil {
    
    /**
     * Keyed by the subject letters in the first CSV column, with each list in file order.
     * getLccGrp expects ascending ranges because it stops at the first range lying above the
     * number.
     */
    static Map<String, List<LCC>> LCCTbl = new HashMap<String, List<LCC>>();    
    static NavigableSet<Double> deweyTbl = new TreeSet<Double>();
    static DecimalFormat deweyFormatter = new DecimalFormat("000.000");
    
    /**
     * Each construction reads both resources again and adds their rows to the shared static
     * tables.
     */
    public  CallnumberUtil() {
        
        loadLccLookupTbl();
        loadDeweyLookupTbl();
         
    }
      
    /**
     * @param prefix LCC code, e.g. Q
     * @param number LCC number, e.g. 447.9376
     * @return LCC group, e.g. QH401-506 
     */
    public  String getLccGrp(String prefix, double number) {
        String result = "";
        List<LCC> lccGrpList = LCCTbl.get(prefix);
        
        // Scans ranges in order. With ranges 1-100 then 401-506, the number 447.9 passes the first
        // and matches the second. A range that ends above the number without containing it stops
        // the scan, and a later overlapping match replaces an earlier one. Returns "" when the
        // prefix is unknown or nothing matches.
        if(lccGrpList!=null)
            for(LCC lccGrp : lccGrpList) {
                if(number>=lccGrp.getRangeB() && number<=lccGrp.getRangeE()) {                

                    result = lccGrp.getLccCode();
                } else if(number<lccGrp.getRangeE()) {
                    break;
                }
            }
        return result;
    }
    
    /**
     * Requires a call number that parseLcc recognises, since its result is used without a null
     * check.
     */
    public String getLccGrp(String callNumber) {
        LccNum lccNum = parseLcc(callNumber);
         
        return getLccGrp(lccNum.getSbjCode(), lccNum.getNumber());
    }
    
    /**
     * Returns null when the call number does not match the LCC pattern, e.g. a Dewey number.
     */
    public LccNum parseLcc(String callNumber) {   
        
        LccNum lccNum = null;
        
        // Group 1 is an optional word followed by a space (e.g. "REF "), group 2 the one to three
        // subject letters, and group 3 everything after them.
        Pattern p = Pattern.compile("^([a-zA-Z]* ){0,1}([a-zA-Z]{1,3})(( *[0-9]{1,5}(\\.[\\d]+){0,1})*(.*))");         
        Pattern numP = Pattern.compile("^([0-9]+\\.?[0-9]*)*+([\\D].*)*");
        // Takes one cutter (an optional dot, then a letter and digits) and leaves the rest in
        // group 2 for the next round.
        Pattern cutterP = Pattern.compile("^\\.{0,1}([a-zA-Z][\\d]+)(.*)");        
        
        Matcher m = p.matcher(callNumber);
        // Trace for "QH447.9 .W45 2001": there is no prefix, the subject is "QH" and the number
        // 447.9; the loop takes cutter "W45" and stops at "2001", which becomes the remainder.
        if (m.find() && m.group(2) != null) {

            lccNum = new LccNum();
            
            if (m.group(1)!=null) {
                lccNum.setPrefix(m.group(1).trim());
            }
            
            lccNum.setSbjCode(m.group(2).toUpperCase());
            
            String str = m.group(3)!=null?m.group(3).trim():"";
            m = numP.matcher(str);

            if (m.find()) {

                if (m.group(1) != null && m.group(1).length()>=1) {
                    lccNum.setNumber(Float.parseFloat(m.group(1)));
                }

                String remainder;
                if (m.group(2) != null) {
                    remainder = m.group(2).trim();

                    m = cutterP.matcher(remainder);
                    String cutter = "";
                    // Repeats while the remainder still starts with a cutter, e.g. ".A1 B2 x"
                    // yields cutter "A1 B2" and remainder "x".
                    while (m.find()) {

                        if (m.group(1) != null &&  m.group(1).length()>1) {
                            cutter += " " + m.group(1);
                        }

                        if (m.group(2) != null) {
                            remainder = m.group(2).trim();
                        } else {
                            remainder = "";
                        }
                        
                        m = cutterP.matcher(remainder);
                    }

                    lccNum.setCutter(cutter.trim());
                } else {
                    remainder = "";
                }                
                lccNum.setRemainder(remainder);
            }
            
        }
       
        return lccNum;
        
    }
    
        public String getDewey(String callNumber) {
        String deweyNum = "";
        /*
         * Group(1): text before the number, Group(2): integer part, Group(3): decimal part,
         * Group(4): remainder, e.g. for "427.82(AA)": group(2) is "427", group(3) is ".82",
         * group(4) is "(AA)"
         * 
         * Only the first number in the string is used
         */
        Pattern p = Pattern.compile("(\\D*)([1-9][0-9]*)(\\.[0-9]*)?(.*)");
        
        Matcher m = p.matcher(callNumber);
                
        // Only the first run of digits counts, and it must start with 1-9 and have at most three
        // digits: "27.5 ABC" gives "027.5", while "1234" falls through to the fiction checks.
        if (m.find() && m.group(2) != null && m.group(2).length() < 4
                && Integer.parseInt(m.group(2)) < 1000) {
            int num = Integer.parseInt(m.group(2));
            deweyNum = String.format("%03d", num);
            if (m.group(3) != null)
                deweyNum += m.group(3);
        } else { //handle the FIC|F|EASY|E types
            // Case-insensitive, e.g. "fic smith" gives "FIC"; "" is returned when no form matches.
            p = Pattern.compile("(?i)(^F$|^F |FIC$|^FIC |^E$|^E |^EASY$|^EASY)");
            m = p.matcher(callNumber);
            if (m.find() && m.group(1) != null) {
                deweyNum = m.group(1).trim().toUpperCase();
            }

        }

        return deweyNum.trim();
    }
    
    public String getDeweyClass(String deweyNum) {
        String result = "";
        deweyNum = deweyNum.trim();
        // Maps to the greatest table entry not above the number, e.g. with entries 20 and 30 the
        // input "027.5" gives "020.000". "FIC", "F", "EASY" and "E" pass through unchanged, and
        // anything else gives "".
        if(deweyNum.matches("([0-9]+)(\\.[0-9]*)?")) {
            double num = Double.parseDouble(deweyNum);
            result = deweyFormatter.format(deweyTbl.floor(num));
        } else if(deweyNum.matches("FIC|F|EASY|E")) {
            result = deweyNum;
        }
        
        return result;
    }

    private void loadLccLookupTbl() {
        try {
            
            InputStream ips = CallnumberUtil.class.getResourceAsStream("lcc.csv");
            
            BufferedReader br = new BufferedReader(new InputStreamReader(ips));
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split(",");
                // Each row is prefix, group code, range start and range end; rows with any other
                // column count are skipped.
                if(cols.length==4) {
                    if(!LCCTbl.containsKey(cols[0])) {
                        LCCTbl.put(cols[0], new ArrayList<LCC>());
                    }
                    LCCTbl.get(cols[0]).add(new LCC(cols[1], Double.parseDouble(cols[2]), Double.parseDouble(cols[3])));
                }
            }
            br.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
     private void loadDeweyLookupTbl() {
        try {
            InputStream ips = CallnumberUtil.class.getResourceAsStream("dewey.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(ips));
            
            String line;
            while ((line = br.readLine()) != null) {
                if(!line.trim().isEmpty()) {
                    deweyTbl.add(Double.parseDouble(line));
                }
            }
            br.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    class LCC {
        private String code;
        private double rangeB;
        private double rangeE;
        
        public LCC(String code, double rangeB, double rangeE) {
            this.code = code;
            this.rangeB = rangeB;
            this.rangeE = rangeE;
        }

        public String getLccCode() {
            return code;
        }

        public void setLccCode(String classification) {
            this.code = classification;
        }

        public double getRangeB() {
            return rangeB;
        }

        public void setRangeB(double rangeB) {
            this.rangeB = rangeB;
        }

        public double getRangeE() {
            return rangeE;
        }

        public void setRangeE(double rangeE) {
            this.rangeE = rangeE;
        }
        
    }
}
