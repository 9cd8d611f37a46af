package galvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

/**
 * Parses the test record with the shipped solr/conf/indexConf.xml.
 */
public class MarcXmlSolrParserTest {

    static final String RECORD = "src/test/resources/marc/12.xml";

    private final MarcXmlSolrParser parser = new MarcXmlSolrParser("solr/conf/indexConf.xml");

    @Test
    public void mainDocHoldsConfiguredAndDerivedFields() throws Exception {
        SolrInputDocument main = parser.parse2SolrDocs(RECORD).get(0);
        assertEquals("main", main.getFieldValue("db"));
        assertEquals("12", main.getFieldValue("id"));
        assertEquals("The cat in the hat : a story & a song", main.getFieldValue("title"));
        // the record file holds "&amp;"
        assertEquals("cat in the hat a story & a song", ((String) main.getFieldValue("title_sort")).trim());
        assertEquals("0306406152", main.getFieldValue("isbn_first"));
        assertEquals("book", main.getFieldValue("format"));
        assertEquals("eng", main.getFieldValue("language"));
        assertEquals("fiction", main.getFieldValue("literaryForm"));
        assertEquals(Arrays.asList("B0001", "B0002"), main.getFieldValues("barcode"));
        // only the LCC call number gives LCC fields; the Dewey one gives none
        assertEquals(Arrays.asList("QA76.73 .J38 B47 2005"), main.getFieldValues("lcc"));
        assertEquals("QA 000076.7300J38 B47     02005.000", main.getFieldValue("lccSort"));
        assertEquals(Arrays.asList("QA1-939"), main.getFieldValues("lccGrp"));
        assertTrue(main.getFieldValues("dewey").contains("512.5"));
        assertTrue(main.getFieldValues("deweyClass").contains("510.000"));
        assertEquals("HL", main.getFieldValue("lexileCode"));
        assertEquals("650", main.getFieldValue("lexileMeasure"));
        assertEquals("Accelerated Reader", main.getFieldValue("studyPrgm"));
        assertEquals("4.5", main.getFieldValue("AR_readingLevel"));
        assertEquals("Animals", main.getFieldValue("bisac"));
    }

    @Test
    public void subjectAndAuthorDocsFollowTheMainDoc() throws Exception {
        List<SolrInputDocument> docs = parser.parse2SolrDocs(RECORD);
        assertEquals(5, docs.size());
        SolrInputDocument lcsh = docs.get(1);
        SolrInputDocument bisac = docs.get(2);
        assertEquals("subject", lcsh.getFieldValue("db"));
        assertEquals("12", lcsh.getFieldValue("rid"));
        assertTrue(((String) lcsh.getFieldValue("id")).startsWith("12"));
        assertEquals("Library of Conpgress Subject Headings", lcsh.getFieldValue("sbj_source"));
        assertEquals("Cats & dogs -- Juvenile fiction", lcsh.getFieldValue("subject_grp"));
        assertEquals("$aCats & dogs$vJuvenile fiction", lcsh.getFieldValue("sbj_subfields"));
        assertEquals("bisacsh", bisac.getFieldValue("sbj_source"));
        assertEquals("aut_12_0", docs.get(3).getFieldValue("id"));
        assertEquals("Smith, John, 1950-", docs.get(3).getFieldValue("author_grp"));
        assertEquals("aut_12_1", docs.get(4).getFieldValue("id"));
        assertEquals("Doe, Jane", docs.get(4).getFieldValue("author_grp"));
    }

    @Test
    public void xmlPreviewListsEveryDoc() throws Exception {
        String xml = parser.parse2SolrXml(RECORD);
        assertEquals(5, xml.split("<doc>", -1).length - 1);
        assertTrue(xml.contains("<field name=\"title\">The cat in the hat : a story & a song</field>"));
        assertTrue(xml.contains("<field name=\"author_grp\">Doe, Jane</field>"));
    }
}
