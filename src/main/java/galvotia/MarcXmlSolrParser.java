/*
 * Turns one MARC XML record into Solr input documents: a main document of flattened control, data
 * and derived fields, then one document per subject heading, then one per author value, all linked
 * through the record's 001 identifier. parse2SolrDocs drives the flow. getDataFields walks every
 * data field, emitting raw "sf_"/"df_" fields plus the fields the index configuration maps to each
 * tag, and helper methods append reading-level, publication, BISAC and call-number fields to the
 * same list. Author documents are built from the "author" entries in that list, so they depend on
 * the configuration producing that field name. The configuration is loaded only by the String
 * constructor and is read for every data field. parse2SolrXml renders the same documents as plain
 * <doc>/<field> text.
 */
package galvotia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import soltetec.marc.ControlField;
import soltetec.marc.DataField;
import soltetec.marc.MarcRecord;
import soltetec.marc.MarcXmlReader;
import soltetec.marc.Subfield;
import soltetec.util.CallnumberUtil;
import soltetec.util.FieldIndexProp;
import soltetec.util.IndexConfig;
import soltetec.util.LccNum;
import soltetec.util.SoltetecSolrIndexConfig;
import soltetec.util.RecordTypeUtil;

import org.apache.solr.common.SolrInputDocument;

public class MarcXmlSolrParser {
   /**
    * Maps a MARC tag to the FieldIndexProp entries that decide which Solr fields a data field
    * feeds.
    */
   private IndexConfig config;
   /**
    * Pairs of entity text and replacement character, applied in array order by unEscapeXml.
    */
   final static String[][] XML_ESCAPE_ARRAY = {
           {"&quot;", "\""},
           {"&amp;", "&"},
           {"&lt;", "<"},
           {"&gt;", ">"},
           {"&apos;", "'"}
   };
   /**
    * Shared call-number helper used by getLccDeweyFields for LCC parsing, grouping and Dewey
    * extraction.
    */
   private static CallnumberUtil lccUtil = new CallnumberUtil();

   public MarcXmlSolrParser() throws NoSuchAlgorithmException {}
   public MarcXmlSolrParser(String configPath){
      // Read once here and reused by every later parse on this instance.
      config = new SoltetecSolrIndexConfig().readIndexConf(configPath);
   }

   /**
    * Result order is the main doc first, then subject docs in data-field order, then author docs.
    */
   public List<SolrInputDocument> parse2SolrDocs(String xml) throws IOException,
         UnsupportedEncodingException, NoSuchAlgorithmException{
      List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
      MarcRecord rec = new MarcXmlReader().parse(xml);
      // Yields "" when there is no 001; the value becomes the main doc id and the link or prefix
      // for every other doc.
      String rid = getCtrlFieldData(rec.getControlFields(), "001"); // Record ID
      // getDataFields returns a new mutable list, so the extra fields below can be appended to it.
      List<Field> docFields = getDataFields(rec);

      // extra/aggregated fields
      List<Field> lexileFields = getLexileFields(rec);
      if(null != lexileFields && lexileFields.size() > 0) docFields.addAll(lexileFields);

      Field fountasPinnellField = getFountasPinnellField(rec);
      if(null !=  fountasPinnellField) docFields.add(fountasPinnellField);

      // getARLField returns null when the record has no 526 field, which is why its result is
      // null-checked.
      List<Field> arrFields = getARLField(rec);
      if(null != arrFields && arrFields.size() > 0) docFields.addAll(arrFields);

      List<Field> lccDeweyFields = getLccDeweyFields(rec);
      if(null != lccDeweyFields && lccDeweyFields.size() > 0) docFields.addAll(lccDeweyFields);


      List<Field> pubFields = getPublicationField(rec);
      if(null != pubFields && pubFields.size() > 0) docFields.addAll(pubFields);

      List<Field> bisacFields = getBisacSbjField(rec);
      if(null != bisacFields && bisacFields.size() > 0) docFields.addAll(bisacFields);

      // addField appends, so a name that occurs several times in docFields becomes a multi-valued
      // field.
      SolrInputDocument mainDoc = new SolrInputDocument(); // main doc
      mainDoc.addField("db", "main");
      mainDoc.addField("id", rid);
      for(Field p : docFields){
         // The reader has decoded the file's entities already; the main doc receives the
         // unescaped text.
         mainDoc.addField(p.getName(), unEscapeXml(p.getData()));
      }
      docs.add(mainDoc);

      // Subject docs
      for(SolrInputDocument sbjDoc : getSbjAuthFields(rec)){
         // Written as a "rid" field so deleteDocByRid in SolrDocPoster can find these docs
         // together with the main doc.
         sbjDoc.addField("rid", rid); // associate docs through rid
         sbjDoc.addField("db", "subject");
         // setField replaces the heading hash from getSbjAuthFields with rid plus hash, so the
         // same heading in two records gets two ids; e.g. rid "123" and hash "ab12" give
         // "123ab12".
         sbjDoc.setField("id", rid + sbjDoc.getFieldValue("id")); // use rid as part of id
         docs.add(sbjDoc);
      }
      // author
      List<String> authorList = getAuthorList(docFields);
      int j = 0;
      if(null != authorList){
         for(String auth : authorList) {
            // j counts within this record only, so ids run "aut_123_0", "aut_123_1" for rid "123"
            // in author order.
            String authId = String.format("aut_%s_%d", rid, j++);
            SolrInputDocument authDoc = new SolrInputDocument();
            authDoc.addField("id", authId);
            authDoc.addField("db", "author");
            authDoc.addField("rid", rid); // associate author to main doc
            authDoc.addField("author_grp", unEscapeXml(auth));
            docs.add(authDoc);
         }
      }
      return docs;
   }

   /**
    * Entities are given as regular expressions to replaceAll; none of them holds a regex
    * metacharacter or a '$', so each is replaced literally. "&amp;" is handled before "&lt;", so
    * "&amp;lt;" becomes "<" and not "&lt;".
    */
   private String unEscapeXml(String str){
      for(String[] ent : XML_ESCAPE_ARRAY){
         str = str.replaceAll(ent[0], ent[1]);
      }
      return str;
   }

   /**
    * Each document becomes one <doc> block with one <field> line per value; values are written
    * through String.format, so their toString form is used.
    */
   public String parse2SolrXml(String xml) throws IOException,
         UnsupportedEncodingException, NoSuchAlgorithmException{
      StringBuilder sb = new StringBuilder();
      for(SolrInputDocument solrXml : parse2SolrDocs(xml)){
         sb.append("<doc>\n");
         String[] fields = solrXml.getFieldNames().toArray(new String[0]);
         for(String fld : fields){
            // A multi-valued field yields one <field> line per value under the same name.
            for(Object data : solrXml.getFieldValues(fld)){
               sb.append(String.format("    <field name=\"%s\">%s</field>\n", fld, data));
            }
         }
         sb.append("</doc>\n");
      }
      return sb.toString();
   }

   /**
    * Returns the data of the first control field with this tag, or "" when none has it.
    */
   private String getCtrlFieldData(List<ControlField> ctrlFields, String tag){
      String str = "";
      for(ControlField fld : ctrlFields){
         if(fld.getTag().equals(tag)) {
            str = fld.getData();
            break;
         }
      }
      return str;
   }

   /**
    * Reads 008 positions 35-37 of the first 008 field only. That field must be at least 38
    * characters long; otherwise, or when the trimmed code is not three characters, "eng" is used.
    * E.g. "fre" at 35-37 gives "fre", while three blanks trim to "" and give "eng".
    */
   private String getLanguageCode(List<ControlField> caField){
      String langCode = "";
      for(ControlField fld : caField){
         if(!fld.getTag().equals("008")) continue;
         if(fld.getData().length() > 37) {
            langCode = fld.getData().substring(35, 38).trim();
         }
         break;
      }
      if(langCode.length() != 3) { // default eng
         langCode = "eng";
      }
      return langCode;
   }

   /**
    * Reads 008 position 33 of the first 008 field. With no 008, or one of 33 characters or fewer,
    * literCode stays ' ' and falls to the default "unknown", as does any unlisted code.
    */
   private String getRecLiteraryForm(List<ControlField> cntrFields){
      String str = "";
      char literCode = ' ';
      for(ControlField fld : cntrFields){
         if(!fld.getTag().equals("008")) continue;
         if(fld.getData().length() > 33) {
            literCode = fld.getData().charAt(33);
         }
         break;
      }
      switch(literCode){
         case '0': str = "nonFiction"; break;
         case '1': str = "fiction"; break;
         case 'c': str = "comicStrips"; break;
         case 'd': str = "dramas"; break;
         case 'e': str = "essays"; break;
         case 'f': str = "novels"; break;
         case 'h': str = "humor"; break;
         case 'i': str = "letters"; break;
         case 'j': str = "shortStories"; break;
         case 'm': str = "mixedDorms"; break;
         case 'p': str = "poetry"; break;
         case 's': str = "speeches"; break;
         default: str = "unknown"; break;
      }
      return str;
   }

   /**
    * Passes the first 006, 007 and 008 data (each "" when absent, or when ctFields is null) with
    * the leader to RecordTypeUtil; the list always holds exactly one entry.
    */
   private List<String> getRecFormat(String leader, List<ControlField> ctFields){
      List<String> format = new ArrayList<String>();
      String _006 = "";
      String _007 = "";
      String _008 = "";
      if(null != ctFields){
         for(ControlField fld : ctFields){
            if(fld.getTag().equals("006")) {
               _006 = fld.getData();
               break;
            }
         }
         for(ControlField fld : ctFields){
            if(fld.getTag().equals("007")) {
               _007 = fld.getData();
               break;
            }
         }
         for(ControlField fld : ctFields){
            if(fld.getTag().equals("008")) {
               _008 = fld.getData();
               break;
            }
         }
      }
      format.add(RecordTypeUtil.getRecordType(leader, _006, _007, _008));
      return format;
   }

   /**
    * Fixed fields come first, then for each data field its raw sf_/df_ fields followed by the
    * fields its configuration entries produce.
    */
   private List<Field> getDataFields(MarcRecord marc){
      List<Field> docFields = new ArrayList<Field>();
      String leader = marc.getLeader();
      List<ControlField> ctrField = marc.getControlFields();
      String langCode = getLanguageCode(ctrField);
      String literaryForm = getRecLiteraryForm(ctrField);
      List<String> format = getRecFormat(leader, ctrField);

      docFields.add(new Field("rid", getCtrlFieldData(ctrField, "001")));
      docFields.add(new Field("bid", getCtrlFieldData(ctrField, "002")));
      docFields.add(new Field("cid", getCtrlFieldData(ctrField, "004")));
      docFields.add(new Field("language", langCode));
      docFields.add(new Field("literaryForm", literaryForm));
      for(String f : format){
         docFields.add(new Field("format", f)); // could have multiple format
      }

      // Holds names of first-only Solr fields already reached, so later data fields skip them.
      Set<String> singleFieldNames = new HashSet<String>(); // for single occurred
      for(DataField df : marc.getDataFields()){
         String sFldTag = "";
         String dFldTag = "df_" + df.getTag();
         // E.g. tag 245 with indicators '1' and '0' gives "IND1_1 IND2_0".
         String ind = "IND1_" + df.getInd1() + " IND2_" + df.getInd2();

         //for subfield
         for(Subfield sf : df.getSubFields()){
            // E.g. 245 $a "Title" adds sf_245a "IND1_1 IND2_0 Title" and the same text under
            // df_245, once per subfield.
            sFldTag = "sf_" + df.getTag() + sf.getCode();
            docFields.add(new Field(sFldTag, ind + " " + sf.getData())); // for advanced search
            docFields.add(new Field(dFldTag, ind + " " + sf.getData()));
         }
         // for other normal data fields
         String fldTag = df.getTag().equals("880") ? // 880 associates other field
               get880AssociatedFieldTag(df) : df.getTag();
         // For an 880 the lookup uses the tag linked in its $6, or "" when there is no valid link.
         List<FieldIndexProp> fldIndex = config.getIndexProp(fldTag);
         // Tags without configuration contribute only the raw sf_/df_ fields above.
         if(null == fldIndex) continue;
         for(FieldIndexProp p : fldIndex){
            if(singleFieldNames.contains(p.getFieldName())) continue; // make for single occurred
            // Value building depends on the include or exclude subfield lists of p; see
            // getDataFieldStr.
            String value = getDataFieldStr(p, df);
            if(!value.isEmpty()){
               if("title_sort".equals(p.getFieldName())){ // special treatment for title
                  // A second indicator of '1' to '9' counts leading non-filing characters to drop,
                  // only when the value is longer; e.g. ind2 '4' turns "The cat" into "cat", while
                  // '0' drops nothing.
                  if(df.getInd2() > '0' && df.getInd2() <= '9' &&
                        value.length() > (df.getInd2() - '0')) { //NonFiling Chars
                     value = value.substring(df.getInd2() - '0');
                  }
                  // get rid of punctuations
                  value = value.replaceAll("[\\[\\](){},.:;!?<>%]", " ").replaceAll("\\s+", " ");
               }
               else if("datePublication".equals(p.getFieldName())){
                  // should be a integer type but figure this out later!
                  docFields.add(new Field("datePubSort", value.replaceAll("\\D", "")));
               }
               else if("isbn_first".equals(p.getFieldName())){ // fix isbn
                  value = fixISBN(value);
               }
               // All fields but barcode lose a trailing run of . , : ; characters, e.g. "Smith,
               // John," becomes "Smith, John".
               if(!"barcode".equals(p.getFieldName())){
                  // get rid of end punctuation
                  value = value.replaceAll("[.,:;]+$", "");
               }
               docFields.add(new Field(p.getFieldName(), value));
            }
            // Set even when the value above came out empty, so a later data field still cannot
            // supply this name.
            if(p.isFirstFieldOnly()){
               singleFieldNames.add(p.getFieldName()); // should be only one field
            }
         }
      }
      return docFields;
   }

   /**
    * With an include list, subfields come in the listed code order, each code with all its
    * occurrences, joined by the concat string; e.g. include [a,b] on $b"x" $a"y" gives "y",
    * separator, "x". Otherwise an exclude list keeps record order, filtered by indexSubfield. When
    * both lists are empty the result is "".
    */
   private String getDataFieldStr(FieldIndexProp prop, DataField dataField){
      String str = "";
      if(!prop.getSubfieldsIncl().isEmpty()){ //1 choose subfields for indexing
         for(Character code : prop.getSubfieldsIncl()){
            List<Subfield> sfList = dataField.getSubfields(code);
            if(null != sfList){
               for(Subfield sf : sfList){
                  if(!str.isEmpty()) str += prop.getSfConcatStr(); //need to concat
                  str += sf.getData();
               }
            }
         }
      }
      else if(!prop.getSubfieldsExcl().isEmpty()){ // choose subfields to ignore
         for(Subfield sf : dataField.getSubFields()) {
            if (prop.indexSubfield(sf.getCode())) {
               if (!str.isEmpty()) str += prop.getSfConcatStr();
               str += sf.getData();
            }
         }
      }
      return str.trim();
   }

   /**
    * Returns the first three characters of the first $6 when they are three digits and $6 is
    * longer than three characters, e.g. "245-01" gives "245"; otherwise "".
    */
   private String get880AssociatedFieldTag(DataField dataField){
      String tag = "";
      if(dataField.getTag().equals("880")){
         Subfield sf = dataField.get1stSubfield('6');
         if(null != sf && sf.getData().length() > 3){ // linked tag is the first 3 chars of $6
            String str = sf.getData().substring(0, 3);
            if(str.matches("^[0-9]{3}$")){
               tag = str;
            }
         }
      }
      return tag;
   }

   /**
    * Keeps group 2 of the first match: a run that starts and ends with a digit or x/X and has at
    * least eight digit, x/X or hyphen characters between. E.g. "0-19-852663-6 (pbk.)" gives
    * "0-19-852663-6"; with no match the input is returned unchanged.
    */
   private String fixISBN(String isbn){
      Pattern p = Pattern.compile("([\\D^x^X]*)([\\dxX][\\dxX-]{8,}[\\dxX])([\\D^x^X]*)");
      Matcher m = p.matcher(isbn);
      if(m.find()){
         isbn = m.group(2);
      }
      return isbn;
   }

   /**
    * True when Float.parseFloat accepts the text, e.g. "4.5" or "3"; "n/a" or an empty string
    * gives false.
    */
   private static boolean isValidPointValue(String value) {
      try {
         Float.parseFloat(value);
      } catch(Exception e) {
         return false;
      }
      return true;
   }
   /**
    * Adds one "bisac" field per 650 with ind1 blank, ind2 '7', a first $2 of exactly "bisacsh" and
    * a non-empty first $a; only that first $a is used.
    */
   private List<Field> getBisacSbjField(MarcRecord marc) {
      List<Field> bisacField = new ArrayList<Field>();
      List<DataField> lst_650 = marc.getDataFields("650");

      if(null != lst_650){
         for(DataField dataField : lst_650){
            char ind2 = dataField.getInd2();
            char ind1 = dataField.getInd1();
            Subfield sfS2 = dataField.get1stSubfield('2');
            Subfield sfSa = dataField.get1stSubfield('a');
            if (null != sfS2 && null != sfSa && ind1 == ' ' && ind2 == '7'
                  && sfS2.getData().equals("bisacsh") && !sfSa.getData().isEmpty()) {
               bisacField.add(new Field("bisac", sfSa.getData()));
            }
         }
      }

      return bisacField;
   }

   /**
    * 264 _1, default 260
    */
   private List<Field> getPublicationField(MarcRecord marc){
      // Only the first $a, $b and $c of the chosen field are used, and they are added without the
      // punctuation trimming getDataFields applies.
      List<Field> dataFields = new ArrayList<Field>();
      List<DataField> lst_264 = marc.getDataFields("264");
      // find ind2 == 1
      DataField dataField264 = null;
      if(null != lst_264){
         for(DataField dataField : lst_264){
            char ind2 = dataField.getInd2();
            // The first 264 whose second indicator is '1' wins; only when there is none is the
            // first 260 used.
            if(ind2 == '1') {
               dataField264 = dataField;
               break;
            }
         }
      }
      if(null == dataField264){ // go to default 260
         List<DataField> lst_260 = marc.getDataFields("260");
         if(null != lst_260 && lst_260.size() > 0){
            dataField264 = lst_260.get(0);
         }
      }
      if(null != dataField264){
         Subfield sfA = dataField264.get1stSubfield('a'); // place
         Subfield sfB = dataField264.get1stSubfield('b'); // name
         Subfield sfC = dataField264.get1stSubfield('c'); // date
         if(null != sfA) {
            dataFields.add(new Field("placePublication", sfA.getData()));
         }
         if(null != sfB) {
            dataFields.add(new Field("namePublisher", sfB.getData()));
         }
         if(null != sfC) {
            // The date goes in twice, raw and digits-only, e.g. "[2004]" also gives datePubSort
            // "2004".
            dataFields.add(new Field("datePublication", sfC.getData()));
            // should be a integer type but figure this out later!
            dataFields.add(new Field("datePubSort", sfC.getData().replaceAll("\\D", "")));
         }
      }
      return dataFields;
   }

   private List<Field> getARLField(MarcRecord marc){
      List<Field> arrFldLst = null;
      List<DataField> fld_526_LIT = marc.getDataFields("526");
      // make them as single appear
      boolean hasAR = false;
      boolean hasRC = false;
      // Maps each 526 subfield code to the Solr field suffix written after the program prefix.
      String[][] sub_tag_526 = {
            {"b", "interestLevel"},
            {"c", "readingLevel"},
            {"d", "pointValue"},
            {"z", "quizNumber"}
      };

      if(null != fld_526_LIT && !fld_526_LIT.isEmpty()) {
         arrFldLst = new ArrayList<Field>();
         // hasAR and hasRC let each program be taken from one 526 only, the first that matches it.
         for (DataField fld526 : fld_526_LIT) {//need to check subfield a
            Subfield sfA = fld526.get1stSubfield('a');
            if (null == sfA) continue;
            String prefixFld = "";
            // Matches, ignoring case, when $a contains "accelerated reader" or "ar"; this test
            // runs before the reading counts test, so a $a matching both is treated as Accelerated
            // Reader.
            if (sfA.getData().matches("(?i)(.*)(accelerated[\\s]+reader|ar(.*))") && !hasAR) {
               arrFldLst.add(new Field("studyPrgm", "Accelerated Reader"));
               prefixFld = "AR_";
               hasAR = true;
            } else if (sfA.getData().matches("(?i)(.*)(reading[\\s]+count|rc(.*))") && !hasRC) {
               arrFldLst.add(new Field("studyPrgm", "Reading counts"));
               prefixFld = "RC_";
               hasRC = true;
            } else {
               // A 526 whose $a fits neither test adds nothing.
               continue; // unknown program
            }

            for (String[] fldPair : sub_tag_526) {
               Subfield sf = fld526.get1stSubfield(fldPair[0].charAt(0));
               if (sf == null) continue;
               // $c and $d are kept only when numeric; e.g. $d "0.5" gives AR_pointValue "0.5",
               // while $d "n/a" is dropped.
               if ((fldPair[0].charAt(0) == 'c' || fldPair[0].charAt(0) == 'd') &&
                     !isValidPointValue(sf.getData())) {
                  continue; // for 'c'  and 'd' need to be a numeric field
               }
               arrFldLst.add(new Field(prefixFld + fldPair[1], sf.getData()));
            }
         }
      }
      return arrFldLst;
   }

   private List<String> getSubjectList(List<Field> docFields){
      List<String> lst_sub = new ArrayList<String>();
      for(Field fld : docFields){
         if("subject".equals(fld.getName())){
            lst_sub.add(fld.getData());
         }
      }
      return lst_sub;
   }

   /**
    * Feeds the author documents built in parse2SolrDocs.
    */
   private List<String> getAuthorList(List<Field> docFields){
      List<String> lst_aut = new ArrayList<String>();
      for(Field fld : docFields){
         if("author".equals(fld.getName())){
            lst_aut.add(fld.getData());
         }
      }
      return lst_aut;
   }

   /**
    * Only 521 fields with first indicator '8' and a $b containing "lexile" in any case count. The
    * trimmed $a is split into leading non-digits and the digits after them; e.g. "HL680L" gives
    * lexileCode "HL" and lexileMeasure "680", and "800L" gives only lexileMeasure "800".
    */
   private List<Field> getLexileFields(MarcRecord marc){
      List<Field> lexFld = new ArrayList<Field>();
      List<DataField> fld_521_LLC = marc.getDataFields("521");

      for(DataField fld : fld_521_LLC){ // only check 1st indicator 8; only take the first one
         if(fld.getInd1() == '8'){
            Subfield sfA = fld.get1stSubfield('a');
            Subfield sfB = fld.get1stSubfield('b');
            if(null != sfA && null != sfB &&
                  sfB.getData().matches("(?i:.*lexile.*)")){
               Pattern p = Pattern.compile("([\\D]*)(\\d*)");
               Matcher m = p.matcher(sfA.getData().trim());
               // The pattern can match empty text, so find succeeds at position 0 and the empty
               // checks decide what is added.
               if(m.find()){
                  if(!m.group(1).isEmpty()){ // lexileCode
                     lexFld.add(new Field("lexileCode", m.group(1)));
                  }
                  if(!m.group(2).isEmpty()) { // lexileMeasure
                     lexFld.add(new Field("lexileMeasure", m.group(2)));
                  }
               }
            }
         }
         // The scan stops at the first 521 that produced a field; a matching 521 that yields
         // nothing lets it go on.
         if(lexFld.size() >= 1) break;
      }
      return lexFld;
   }
   // only one entry is expected; so not take a list
   private Field getFountasPinnellField(MarcRecord marc) {
      // Uses the first 521 with ind1 '8', a $a and a $b naming the scale, ignoring case, as in
      // "Fountas & Pinnell" or "F&P". The value is $a uppercased and trimmed, e.g. " m " gives
      // "M"; null when none matches.
      List<DataField> dfList = marc.getDataFields("521");
      Field fountasPinnell = null;
      for (DataField df : dfList) { // only check 1st indicator 8; only take the first one
         if (df.getInd1() == '8') {
            Subfield sfA = df.get1stSubfield('a');
            Subfield sfB = df.get1stSubfield('b');
            if (null != sfB && sfB.getData().
                  matches("(?i:.*((Fountas|f)(\\s*)(and|&|&amp;)*(\\s*)(p|Pinnell))).*") &&
                  null != sfA) {
               fountasPinnell = new Field("fountasPinnell", sfA.getData().toUpperCase().trim());
            }
         }
         if (null != fountasPinnell) {
            break; // get the 1st entry
         }
      }
      return fountasPinnell;
   }
   /**
    * Builds one document per subject-type tag: 600, 610, 611, 630, 648, 650, 651, 653 to 658, 662
    * or any 69x.
    */
   private List<SolrInputDocument> getSbjAuthFields(MarcRecord rec) throws UnsupportedEncodingException,
         NoSuchAlgorithmException {
      List<SolrInputDocument> sbjAuthDocs = new ArrayList<SolrInputDocument>();
      List<DataField> dataFields = rec.getDataFields();
      Map<Character, String> fieldIndDefMap = new HashMap<Character, String>(){{
         put('0', "Library of Conpgress Subject Headings");
         put('1', "LC subject headings for children's literature");
         put('2', "Medical Subject Headings");
         put('3', "Medical Subject Headings");
         put('4', "Source not specified");
         put('5', "Canadian Subject Headings");
         put('6', "R\u00e9pertoire de vedettes-mati\u00e8re");
      }};
      // One digest serves every heading; digest() resets it after each call, so each id is hashed
      // on its own.
      MessageDigest digest = MessageDigest.getInstance("SHA-1"); // hash id
      String tagPattern = "^6(00|10|11|30|48|50|51|53|54|55|56|57|58|62|9[\\d])$";
      for(DataField dataField : dataFields){
         if(!Pattern.matches(tagPattern, dataField.getTag())) continue;
         SolrInputDocument sbjAuthDoc = new SolrInputDocument();
         sbjAuthDoc.addField("tag", dataField.getTag());
         sbjAuthDoc.addField("ind1", dataField.getInd1());
         sbjAuthDoc.addField("ind2", dataField.getInd2());
         String subfields = "";
         String subject_grp = "";
         // The source starts from the second indicator table; with ind2 '7' any $2 replaces it,
         // the last $2 winning.
         String sbj_source = fieldIndDefMap.get(dataField.getInd2());
         for(Subfield sf : dataField.getSubFields()){
            char code = sf.getCode();
            // Subfield code '-' is always skipped, and $2 is skipped unless ind2 is '7'.
            if(code == '-' || (code == '2' && '7' != dataField.getInd2())){
               continue;
            }
            else if(code == '2'){
               sbj_source = unEscapeXml(sf.getData());
            }
            else{
               // E.g. 650 _0 $a"Cats." $x"Fiction." gives sbj_subfields "$aCats$xFiction" and
               // subject_grp "Cats -- Fiction".
               subfields += String.format("$%c%s", code,
                     unEscapeXml(sf.getData()).replaceAll("[\\.:;]+", ""));
               if(!subject_grp.isEmpty()) subject_grp += " -- ";
               subject_grp += unEscapeXml(sf.getData()).replaceAll("[\\.:;]+", "");
            }
         }
         sbjAuthDoc.addField("sbj_source", sbj_source);
         sbjAuthDoc.addField("sbj_subfields", subfields);
         sbjAuthDoc.addField("subject_grp", unEscapeXml(subject_grp));
         // Tag and indicators are joined as text, e.g. "650 0$aCats$xFiction". sbj_source is not
         // part of it, so equal headings from different sources share a hash.
         String id = dataField.getTag() + dataField.getInd1() + dataField.getInd2() + subfields;
         byte[] digested = digest.digest(id.getBytes("UTF-8"));
         // Signum 1 keeps the hash positive; the hex text has no leading zeros, so ids can be
         // shorter than 40 characters.
         sbjAuthDoc.addField("id", new BigInteger(1, digested).toString(16));
         sbjAuthDocs.add(sbjAuthDoc);
      }
      return sbjAuthDocs;
   }

   private List<Field> getLccDeweyFields(MarcRecord marc){
      List<Field> marcFields = new ArrayList<Field>();
      boolean setLccSort = false;
      // LCC
      List<DataField> fld_852_LOC_LCC = marc.getDataFields("852");

      // Each 852 with a $h can add LCC fields, Dewey fields or both from that same $h.
      for(DataField fld : fld_852_LOC_LCC) {
         Subfield sfH = fld.get1stSubfield('h');
         if (null != sfH) {
            LccNum lccNum = lccUtil.parseLcc(sfH.getData());
            if (null != lccNum) {
               // lccSort comes only from the first $h that parses as an LCC number; lcc and lccGrp
               // are added for every one.
               if (!setLccSort) { // only set once
                  marcFields.add(new Field("lccSort", lccNum.getSortVal()));
                  setLccSort = true;
               }
               marcFields.add(new Field("lcc", sfH.getData()));
               String lccGrp = lccUtil.getLccGrp(sfH.getData()); // get facet group
               marcFields.add(new Field("lccGrp", lccGrp));
            }
            // try to see if there are Dewey number
            String deweyNumber = lccUtil.getDewey(sfH.getData());
            if(null != deweyNumber && !deweyNumber.isEmpty()){
               marcFields.add(new Field("dewey", deweyNumber));
               // get dewey group value
               marcFields.add(new Field("deweyClass", lccUtil.getDeweyClass(deweyNumber)));
            }
         }
      }
      return marcFields;
   }
   /**
    * Name/value pair gathered before being copied into the main Solr doc; names may repeat, giving
    * multi-valued fields.
    */
   private class Field{
      private String name;
      private String data;
      private Field(String name, String data){
         this.name = name;
         this.data = data;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public String getData() {
         return data;
      }
      public void setData(String data) {
         this.data = data;
      }
   }
}
