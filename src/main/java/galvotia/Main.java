/*
 * Runs the indexer as a long-lived process. It validates system properties, then loops forever:
 * each pass picks up new database config files, calls update on every known Indexer and sleeps for
 * the interval. Indexers are kept in a map keyed by config file, so each file gets one Indexer for
 * the life of the process and is never dropped or reloaded. Insertion order fixes the order in
 * which databases are checked.
 */
package galvotia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main class of soltetec indexer...
 */
public class Main {

    /**
     * Config file to its Indexer; filled only by loadDb and never pruned.
     */
    private Map<File, Indexer> osiList;
    private static String soltetecConfPath = "";
    private static String solrIndexConf = ""; //location of solr index conf
    private static String solrDataDir = ""; //holds the path to root of solr data dir..
    /**
     * Milliseconds; readSysProperties always overwrites this, so the value here only holds if that
     * method is skipped.
     */
    private static int interval = 1 * 60 * 1000; // interval between two consequent check to database.. in milliseconds i.e. 1*60*1000 -> 1min

    public static String getSolrDataDir() {
        return solrDataDir;
    }

    public static void setSolrDataDir(String solrDataDir) {
        Main.solrDataDir = solrDataDir;
    }

    /**
     * main function of App..
     *
     * @param args passed params to App..
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static void main(String[] args) throws FileNotFoundException, IOException, UnsupportedEncodingException, NoSuchAlgorithmException {

        Main main = new Main();
        main.osiList = new LinkedHashMap<File, Indexer>();



        // Invalid or missing properties print usage and end the process before any database is
        // touched.
        if (!main.readSysProperties()) {
            main.printInstruction();
            System.exit(0);
        }
        System.out.println("Starting...");

        while (true) {
            System.out.println(new Date());
            // loadDb runs every pass, so config files added while running are indexed from the
            // next cycle on.
            main.loadDb();
            main.run();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * This method, iterate all indexers and checks for any new
     * change in existing data..
     *
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public void run() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // SQL, driver and IO failures are logged per database so one failing database does not
        // stop the others; NoSuchAlgorithmException still escapes and ends the main loop.
        for (Map.Entry<File, Indexer> entry : osiList.entrySet()) {
            try {
                System.out.println("checking database:" + entry.getKey().getName());
                entry.getValue().update();
            } catch (SQLException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * read and validate system properties..
     *
     * @return true if all the variables passed properly... otherwise, false.
     */
    public boolean readSysProperties() {

        boolean valid = true;

        String delay = System.getProperty("delay");
        // Without delay the pause is 30 seconds; with it the value is in seconds, e.g. delay=60
        // gives 60000 ms; a non-numeric value marks the properties invalid.
        if (delay == null) {
            interval = 30 * 1000;
        } else {
            try {
                interval = Integer.parseInt(delay) * 1000;
            } catch (NumberFormatException nfe) {
                valid = false;
            }
        }

        String solrHome = System.getProperty("solr.home");
        if (solrHome == null) {
            valid = false;
        } else {
            // The index config path is derived from solr.home, e.g. /etc/solr becomes
            // /etc/solr/conf/indexConf.xml, and that file must exist.
            solrIndexConf = solrHome + "/conf/indexConf.xml";
            File f = new File(solrIndexConf);
            if (!f.exists()) {
                valid = false;
            }
        }

        soltetecConfPath = System.getProperty("soltetec.conf");
        // The conf path must be a folder, since loadDb lists it.
        if (soltetecConfPath == null || !new File(soltetecConfPath).isDirectory()) {
            valid = false;
        }

        // Optional; when null each Indexer keeps its own default data directory.
        solrDataDir = System.getProperty("solr.dataDir");

        return valid;
    }

    /**
     * print a string describing how to run the App.
     */
    public void printInstruction() {
        System.out.println("usage: java -jar -Ddelay={delay interval} -Dsoltetec.conf={path to soltetec conf dir} -Dsolr.home={path to solr home dir} GalvoTia.jar");
        System.out.println("example: java -jar -Ddelay=60 -Dsoltetec.conf=/etc/soltetec/conf -Dsolr.home=/etc/solr GalvoTia.jar ");
    }

    /**
     * load all databases of type 0 found in the soltetec conf dir..
     */
    public void loadDb() throws FileNotFoundException, IOException {
        File dir = new File(soltetecConfPath);
        Properties props = new Properties();
        // Files already in the map are skipped, and props is cleared each time so one file's type
        // never carries over to the next. Files whose type is not 0 are not stored and are read
        // again on every pass.
        for (File confFile : dir.listFiles()) {
            if (osiList.containsKey(confFile)) {
                continue;
            }

            props.clear();
            FileInputStream in = new FileInputStream(confFile);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            String type = props.getProperty("type");
            if (type != null && type.equals("0")) {
                System.out.println("adding database:" + confFile.getName());
                osiList.put(confFile, new Indexer(confFile.getAbsolutePath(), Main.getSolrIndexConf(), Main.getSolrDataDir()));
            }
        }
    }

    public static String getSoltetecConfPath() {
        return soltetecConfPath;
    }

    public static void setSoltetecConfPath(String soltetecConfPath) {
        Main.soltetecConfPath = soltetecConfPath;
    }

    public static void setSolrIndexConf(String solrIndexConf) {
        Main.solrIndexConf = solrIndexConf;
    }

    /**
     * @return the solrIndexConf
     */
    public static String getSolrIndexConf() {
        return solrIndexConf;
    }

    /**
     * @return the interval
     */
    public static int getInterval() {
        return interval;
    }

    /**
     * @param aInterval the interval to set
     */
    public static void setInterval(int aInterval) {
        interval = aInterval;
    }
}
