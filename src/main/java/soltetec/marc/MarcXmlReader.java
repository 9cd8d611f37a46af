/*
 * Turns one MARC XML file into a MarcRecord with regular expressions instead of an XML parser.
 * parse opens the file as UTF-8 and joins all lines into one buffer. parseXml then takes the first
 * leader, every control field and every data field, and parseSubField splits each data field's
 * inner text into subfields. Element text passes through unescape before it is stored. The
 * patterns expect attributes in the exact order and quoting shown, so elements written differently
 * are skipped without error.
 */
package soltetec.marc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marc XML record reader
 */
public class MarcXmlReader {
    
    static final Pattern ldPattern = Pattern.compile("<leader>(.*?)</leader>");
    /**
     * Only control field tags 001 to 009 are captured; the reluctant (.*?) stops at the first
     * closing tag.
     */
    static final Pattern cfPattern = Pattern.compile("<controlfield tag=\"(00[1-9])\">(.*?)</controlfield>");
    static final Pattern sfPattern = Pattern.compile("<subfield code=\"([\\w])\">(.*?)</subfield>");
    /**
     * Each indicator must be one word character or a space, and the tag attribute must come before
     * ind1 and ind2.
     */
    static final Pattern dfPattern = Pattern.compile("<datafield tag=\"([\\d][\\d][\\d])\" ind1=\"([\\w ])\" ind2=\"([\\w ])\">(.*?)</datafield>");
    /**
     * The predefined XML entities and the character references, decoded from element text.
     */
    static final Pattern entityPattern = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]{1,7}|#x[0-9a-fA-F]{1,6});");
    
    
    /**
     * Return a MarcRecord object from the file
     * 
     * @param filePath the path to the file
     * @return  a MarcRecord object
     * @throws IOException 
     */
    public MarcRecord parse(String filePath) throws IOException {
        // Returns null when the file cannot be opened; getReader has already logged the cause.
        BufferedReader br = getReader(filePath);
        if(br==null)
            return null;
        // A read error is logged inside getXmlStr, and whatever was read before it is still
        // parsed.
        StringBuilder xmlStr = getXmlStr(br);
        br.close();
        
        return parseXml(xmlStr);
    }        
    
    private BufferedReader getReader(String filePath) {        
        BufferedReader br = null;
        
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MarcXmlReader.class.getName()).log(Level.SEVERE, null, ex);
        } 
        
        return br;
       
    }
    
    private StringBuilder getXmlStr(BufferedReader br) {
        String strLine;
        StringBuilder xmlStr = new StringBuilder();
        try {
            while ((strLine = br.readLine()) != null) {
                // Lines are appended without a separator, so the (.*?) groups, whose dot does not
                // match a newline, can span the original line breaks; text wrapped across lines is
                // joined with no space.
                xmlStr.append(strLine);
            }

        } catch (IOException ex) {
            Logger.getLogger(MarcXmlReader.class.getName()).log(Level.SEVERE, null, ex);
        } 
        
        return xmlStr;
    }
    
    private MarcRecord parseXml(StringBuilder xmlStr) {
        MarcRecord marcRecord = new MarcRecord();
        
        Matcher m = ldPattern.matcher(xmlStr);

        if (m.find()) {                    
            marcRecord.setLeader(unescape(m.group(1)));
        }
        
        marcRecord.addControlFields(parseControlField(xmlStr));
        
        marcRecord.addDataFields(parseDataField(xmlStr));
        
        return marcRecord;
    }
    
    private List<ControlField> parseControlField(StringBuilder xmlStr) {
        
        List<ControlField> result = new ArrayList<ControlField>();
        
        Matcher m = cfPattern.matcher(xmlStr);
        while(m.find()) {
            result.add(new ControlField(m.group(1), unescape(m.group(2))));
        }
        
        return result;
    }
    
    private List<DataField> parseDataField(StringBuilder xmlStr) {
        
        ArrayList<DataField> result = new ArrayList<DataField>();
        
        Matcher m = dfPattern.matcher(xmlStr);
        while(m.find()) {
            String tag = m.group(1);
            char ind1 = m.group(2).charAt(0);
            char ind2 = m.group(3).charAt(0);
            String dfData = m.group(4);
            result.add(new DataField(tag, ind1, ind2, parseSubField(dfData)));
        }
        
        return result;
    }   
    
    private List<Subfield> parseSubField(String dfData) {
        
        ArrayList<Subfield> result = new ArrayList<Subfield>();
        
        Matcher m = sfPattern.matcher(dfData);
        while(m.find()) {
            char code = m.group(1).charAt(0);
            result.add(new Subfield(code, unescape(m.group(2))));
        }
        
        return result;
    }

    /**
     * Decodes the predefined entities and character references of element text in one pass.
     */
    private String unescape(String text) {
        StringBuffer sb = new StringBuffer();
        Matcher m = entityPattern.matcher(text);
        while (m.find()) {
            String entity = m.group(1);
            // Named entities other than the five predefined ones never match the pattern and stay
            // in the text as written.
            String ch = entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("amp") ? "&"
                    : entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : m.group();
            if (entity.startsWith("#")) {
                // The pattern allows at most seven decimal or six hex digits, so parseInt cannot
                // overflow an int; e.g. "&#x41;" and "&#65;" both give 65 and become "A".
                int codePoint = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                // A reference past the last code point is left as it is.
                if (Character.isValidCodePoint(codePoint)) {
                    ch = new String(Character.toChars(codePoint));
                }
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference or
            // escape by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(ch));
        }
        m.appendTail(sb);
        return sb.toString();
    }
       
}
