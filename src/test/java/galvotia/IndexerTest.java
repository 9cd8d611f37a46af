package galvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solrstub.SolrStub;

/**
 * End to end through Indexer.update(): the MariaDB that .ci/run prepares (connection from the
 * galvotia.db.* system properties or GALVOTIA_DB_* variables) and the Solr stand-in in-process.
 */
public class IndexerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SolrStub solr;
    private Connection db;
    private File recordDir;
    private File statsFile;
    private Indexer indexer;

    static String dbSetting(String name, String fallback) {
        String value = System.getProperty("galvotia.db." + name, System.getenv("GALVOTIA_DB_" + name.toUpperCase()));
        return value == null ? fallback : value;
    }

    @Before
    public void setUp() throws Exception {
        solr = new SolrStub(0);
        String host = dbSetting("host", "localhost");
        String port = dbSetting("port", "3306");
        String name = dbSetting("name", "galvotia_test");
        String user = dbSetting("user", "galvotia");
        String password = dbSetting("password", "galvotia");
        db = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + name, user, password);
        Statement statement = db.createStatement();
        String schema = new String(Files.readAllBytes(Paths.get("sql/schema.sql")), StandardCharsets.UTF_8);
        for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
            if (!sql.trim().isEmpty()) {
                statement.execute(sql);
            }
        }
        execute("insert into opl_preference(var, val) values (?, ?)", "timezone", "+00:00");
        // 1 and 2 are posted, 3 is withdrawn (latest status 13), 4 has no XML file
        for (Object[] rec : new Object[][] {{1, "09:00"}, {2, "10:00"}, {3, "09:00"}, {4, "09:00"}}) {
            String stamp = "2026-01-01 " + rec[1] + ":00";
            execute("insert into opl_marcRecord(rid, modDate) values (?, ?)", rec[0], stamp);
            execute("insert into opl_item(rid, barcode, modDate, dateImport) values (?, ?, ?, ?)", rec[0], "B" + rec[0], stamp, "2025-05-01 08:00:00");
        }
        execute("insert into opl_itemstatus(barcode, status) values (?, ?)", "B3", 13);
        for (Object[] rating : new Object[][] {{4, true}, {5, true}, {1, false}}) {
            execute("insert into opl_cmntRating(rid, rate, accepted, deleted, cmntDate, modDate) values (1, ?, ?, 0, ?, ?)",
                    rating[0], rating[1], "2026-01-01 08:00:00", "2026-01-01 08:00:00");
        }

        File zRoot = tmp.newFolder("z");
        recordDir = new File(zRoot, "7090/record/lib/1");
        recordDir.mkdirs();
        for (int rid = 1; rid <= 3; rid++) {
            writeRecord(rid, "The cat in the hat");
        }
        File dataDir = tmp.newFolder("data");
        new File(dataDir, "lib").mkdir();
        statsFile = new File(dataDir, "lib/indexStats.txt");
        File conf = tmp.newFile("lib.conf");
        write(conf, "type=0\nzDatabase=lib\nsHost=localhost\nsPort=" + solr.getPort() + "\nzRoot=" + zRoot + "\nzPort=7090\n"
                + "db_host=" + host + "\ndb_port=" + port + "\ndb_name=" + name + "\ndb_user=" + user + "\ndb_password=" + password + "\n");
        indexer = new Indexer(conf.getPath(), "solr/conf/indexConf.xml", dataDir.getPath());
    }

    @After
    public void tearDown() throws Exception {
        solr.stop();
        db.close();
    }

    @Test
    public void updatePostsChangedRecordsAndDeletesTheOthers() throws Exception {
        // docs left in the core for records 3 and 4 must go
        SolrDocPoster poster = new SolrDocPoster("http://localhost:" + solr.getPort() + "/solr/lib");
        List<SolrInputDocument> old = new ArrayList<SolrInputDocument>();
        for (String rid : new String[] {"3", "4"}) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", rid);
            doc.addField("db", "main");
            doc.addField("rid", rid);
            old.add(doc);
        }
        assertTrue(poster.update(old) && poster.postCommit());

        indexer.update();

        List<Map<String, List<String>>> rec1 = docsOf("1");
        assertEquals(5, rec1.size());
        Map<String, List<String>> main = rec1.get(0);
        assertEquals(Arrays.asList("main"), main.get("db"));
        assertEquals(Arrays.asList("4.5"), main.get("avgRating"));
        assertEquals(Arrays.asList("4.5"), main.get("numOfStarsRating"));
        assertEquals(Arrays.asList("2"), main.get("totalReview"));
        assertEquals(Arrays.asList("2025-05-01T08:00:00Z"), main.get("dateImport"));
        assertEquals(Arrays.asList("subject", "subject", "author", "author"),
                Arrays.asList(rec1.get(1).get("db").get(0), rec1.get(2).get("db").get(0), rec1.get(3).get("db").get(0), rec1.get(4).get("db").get(0)));
        assertEquals(5, docsOf("2").size());
        assertEquals(0, docsOf("3").size());
        assertEquals(0, docsOf("4").size());
        assertTrue(new String(Files.readAllBytes(statsFile.toPath()), StandardCharsets.UTF_8).contains("lastUpdate=2026-01-01 10:00:00"));

        // record 1 was stamped before the saved lastUpdate: were it selected again, its missing
        // file would delete its docs
        assertTrue(new File(recordDir, "1.xml").delete());
        writeRecord(2, "The dog in the hat");
        execute("update opl_marcRecord set modDate = ? where rid = ?", "2026-01-01 11:00:00", 2);

        indexer.update();

        assertEquals(Arrays.asList("The dog in the hat : a story & a song"), docsOf("2").get(0).get("title"));
        assertEquals(5, docsOf("1").size());
        assertTrue(new String(Files.readAllBytes(statsFile.toPath()), StandardCharsets.UTF_8).contains("lastUpdate=2026-01-01 11:00:00"));
    }

    private List<Map<String, List<String>>> docsOf(String rid) {
        List<Map<String, List<String>>> docs = new ArrayList<Map<String, List<String>>>();
        for (Map<String, List<String>> doc : solr.getDocs("lib")) {
            if (doc.get("rid").contains(rid)) {
                docs.add(doc);
            }
        }
        return docs;
    }

    private void writeRecord(int rid, String title) throws IOException {
        String xml = new String(Files.readAllBytes(Paths.get(MarcXmlSolrParserTest.RECORD)), StandardCharsets.UTF_8);
        write(new File(recordDir, rid + ".xml"), xml.replace("tag=\"001\">12<", "tag=\"001\">" + rid + "<").replace("The cat in the hat", title));
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private void execute(String sql, Object... values) throws Exception {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        statement.executeUpdate();
        statement.close();
    }
}
