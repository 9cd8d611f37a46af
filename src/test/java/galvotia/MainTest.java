package galvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("solr.home", "solr");
        System.setProperty("soltetec.conf", tmp.getRoot().getPath());
        System.setProperty("delay", "5");
    }

    @After
    public void tearDown() {
        System.clearProperty("solr.home");
        System.clearProperty("soltetec.conf");
        System.clearProperty("delay");
    }

    @Test
    public void readSysPropertiesChecksSolrHomeAndDelay() {
        assertTrue(new Main().readSysProperties());
        assertEquals(5000, Main.getInterval());
        System.setProperty("delay", "soon");
        assertFalse(new Main().readSysProperties());
        System.setProperty("delay", "5");
        System.clearProperty("solr.home");
        assertFalse(new Main().readSysProperties());
        System.setProperty("solr.home", tmp.getRoot().getPath()); // no conf/indexConf.xml there
        assertFalse(new Main().readSysProperties());
    }

    @Test
    public void loadDbTakesOnlyType0FilesAndPicksUpNewOnes() throws Exception {
        Main main = new Main();
        assertTrue(main.readSysProperties());
        // as Main.main does before its first pass
        Field field = Main.class.getDeclaredField("osiList");
        field.setAccessible(true);
        field.set(main, new LinkedHashMap<File, Indexer>());
        writeConf("a.conf", "type=0\nzDatabase=a\n");
        writeConf("b.conf", "type=1\nzDatabase=b\n");
        writeConf("c.conf", "zDatabase=c\n");
        main.loadDb();
        assertEquals("[a.conf]", names(field.get(main)).toString());
        writeConf("d.conf", "# added while running\ntype=0\nzDatabase=d\n");
        main.loadDb();
        assertEquals("[a.conf, d.conf]", names(field.get(main)).toString());
        // b.conf and c.conf are read again on every pass, and closed each time
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            main.loadDb();
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 50);
    }

    private void writeConf(String name, String text) throws IOException {
        FileWriter writer = new FileWriter(new File(tmp.getRoot(), name));
        writer.write(text);
        writer.close();
    }

    private static List<String> names(Object osiList) {
        List<String> names = new ArrayList<String>();
        for (File file : ((Map<File, ?>) osiList).keySet()) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names;
    }
}
