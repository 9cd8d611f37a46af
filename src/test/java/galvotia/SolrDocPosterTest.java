package galvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

import solrstub.SolrStub;

public class SolrDocPosterTest {

    @Test
    public void deletesByIdsAndCleansTheCore() throws Exception {
        SolrStub solr = new SolrStub(0);
        try {
            SolrDocPoster poster = new SolrDocPoster("http://localhost:" + solr.getPort() + "/solr/lib");
            List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
            for (String id : new String[] {"5", "6", "7", "8"}) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.addField("id", id);
                docs.add(doc);
            }
            assertTrue(poster.update(docs) && poster.deleteDoc("5") && poster.deleteDoc(Arrays.asList("6", "7")));
            assertTrue(poster.postCommit());
            List<String> ids = new ArrayList<String>();
            for (Map<String, List<String>> doc : solr.getDocs("lib")) {
                ids.addAll(doc.get("id"));
            }
            assertEquals(Arrays.asList("8"), ids);
            assertTrue(poster.cleanDb() && poster.postCommit());
            assertEquals(0, solr.getDocs("lib").size());
        } finally {
            solr.stop();
        }
        // the stand-in is gone: every call reports the failure instead of throwing
        SolrDocPoster poster = new SolrDocPoster("http://localhost:" + solr.getPort() + "/solr/lib");
        assertFalse(poster.deleteDocByRid("5"));
        assertFalse(poster.postCommit());
    }
}
