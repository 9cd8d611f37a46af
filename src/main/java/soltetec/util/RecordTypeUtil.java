/*
 * Classifies a MARC record into a named type by comparing single characters at fixed positions of
 * the leader and the 006, 007 and 008 control fields against rules read from a CSV resource. The
 * rule table is static, loaded on the first call and kept for all later calls. A type qualifies
 * only if every one of its positions matches, and the qualifying type with the most rule positions
 * wins.
 */
package soltetec.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class RecordTypeUtil {    
         
    /**
     * Nested as record type, then field key ("leader", "006", "007" or "008"), then character
     * position to expected character.
     */
    static HashMap<String, HashMap<String, Map<Integer, Character>>> recTypeDefTbl = new HashMap<String, HashMap<String, Map<Integer, Character>>>();
    static boolean defTblLoaded = false;
    
    public static String getRecordType(String leaderStr, String controlField_006Str, String controlField_007Str, String controlField_008Str) {
        String type = "book";
              
        if(!defTblLoaded) {
            loadRecTypeDefTbl();
            defTblLoaded = true;
        }
        
        // Null inputs become empty strings, so a missing field fails every position check instead
        // of being skipped.
        if(leaderStr==null)
            leaderStr = "";
        if(controlField_006Str==null)
            controlField_006Str = "";
        if(controlField_007Str==null)
            controlField_007Str = "";
        if(controlField_008Str==null)
            controlField_008Str = "";
        
        HashMap<String, String> _marcRecData = new HashMap<String, String>();
        _marcRecData.put("leader", leaderStr);
        _marcRecData.put("006", controlField_006Str);
        _marcRecData.put("007", controlField_007Str);
        _marcRecData.put("008", controlField_008Str);
        
        int matchNum;
        int maxMatchNum = 0;
        
        boolean matched;
        
        for(String recTypeTmp : recTypeDefTbl.keySet()) {
            matchNum = 0;
            matched = true;
             for(String fieldTypeTmp  : recTypeDefTbl.get(recTypeTmp).keySet()) {
                for(Map.Entry<Integer, Character> pos : recTypeDefTbl.get(recTypeTmp).get(fieldTypeTmp).entrySet()) {
                    // A position past the end of the field counts as a mismatch, e.g. position 6
                    // needs a string of at least seven characters.
                    if(_marcRecData.get(fieldTypeTmp).length()<pos.getKey()+1 || 
                            _marcRecData.get(fieldTypeTmp).charAt(pos.getKey())!=pos.getValue()) { //no match for this record type
                        matched = false;
                        break;
                        
                    } else {
                        matchNum++;
                    }
                }
                
                 if(!matched)
                     break;
            }
            
           // The strict comparison keeps the earlier type on a tie, and HashMap iteration order
           // decides which is earlier. A type needing leader positions 6 and 7 (two matches) beats
           // one needing only position 6, and "book" stays when no type qualifies.
           if(matched && matchNum>maxMatchNum) {
               maxMatchNum = matchNum;
               type = recTypeTmp;
           }
        }
               
        return type;
    }
    
    private static void loadRecTypeDefTbl() {
        try {
            
            InputStream ips = CallnumberUtil.class.getResourceAsStream("rec_type_def.csv");
            
            BufferedReader br = new BufferedReader(new InputStreamReader(ips));
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] cols = line.split(",");
                
                if(cols.length==4) {
                    if(!recTypeDefTbl.containsKey(cols[0])) {                        
                        recTypeDefTbl.put(cols[0], new HashMap<String, Map<Integer, Character>>());
                    }
                    
                    if(!recTypeDefTbl.get(cols[0]).containsKey(cols[1])) {
                        recTypeDefTbl.get(cols[0]).put(cols[1], new HashMap<Integer, Character>());
                    }
                    
                    recTypeDefTbl.get(cols[0]).get(cols[1]).put(Integer.parseInt(cols[2]), cols[3].charAt(0));
                }
            }
            br.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
