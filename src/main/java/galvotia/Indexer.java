/*
 * Keeps one Solr core in step with a MySQL library database and its per-record MARC XML files. The
 * constructor reads a key=value config file through getSoltetecConfig and builds the Solr poster and
 * MARC parser. update then loads the stored watermarks, reads fresh ones from the database and
 * selects every record changed since the stored ones. For each record it either deletes its Solr
 * documents or re-parses its XML and re-posts them. The new watermarks are written to
 * indexStats.txt only after every post and the final commit succeed, so a failed run is retried
 * from the same point next time.
 */
package galvotia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

public class Indexer {

    private SolrDocPoster solrDocPoster; //post Solr documents into Solr indexder
    private String sHost = ""; // host of the Solr server
    private String sPort = "8983"; // port of the Solr server
    /**
     * Also names the folder under solrDataDir where indexStats.txt is kept.
     */
    private String sDb = ""; // database name, also used as the Solr core name
    private String sIndexConfig = "/etc/solr/conf/indexConf.xml"; // path of the xml index conf for solr
    private String solrDataDir = "/data/solr/";//used for saving index status.. i.e. last update date
    /**
     * Root of the per-record XML files; stays empty unless the config has both zRoot and zPort.
     */
    private String zDataDir = "";
    /**
     * Static, so all Indexer instances share the parser built by the most recent constructor that
     * had a host and database.
     */
    static MarcXmlSolrParser mParser;
    private String db_name = "";
    private String db_host = "";
    private String db_port = "";
    private String db_user = "";
    private String db_password = "";

    /**
     *
     * @param confPath
     * @param sIndexConfig
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Indexer(String confPath, String sIndexConfig, String solrDataDir) throws FileNotFoundException, IOException {
        // Config is loaded first because the host, port and database checked below come from it.
        loadConfig(confPath);
        this.sIndexConfig = sIndexConfig;
        File fIndexConf = new File(this.sIndexConfig);
        // A missing index config ends the whole process, not just this Indexer.
        if (!fIndexConf.exists()) {
            System.err.println("Unable to read soltetec configuaration!");
            System.exit(1);
        }
        if (!sHost.isEmpty() && !sDb.isEmpty()) {
            solrDocPoster = new SolrDocPoster("http://" + sHost + ":" + sPort + "/solr/" + sDb);
            mParser = new MarcXmlSolrParser(this.sIndexConfig);
        }

        // The data directory is replaced only when the given path exists, otherwise the default is
        // kept.
        if (solrDataDir != null) {
            File f = new File(solrDataDir);
            if (f.exists()) {
                this.solrDataDir = solrDataDir;
            }
        }
    }

    /**
     *
     * @param confPath
     * @param indexConfig
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Indexer(String confPath, String indexConfig) throws FileNotFoundException, IOException {
        this(confPath, indexConfig, null);
    }

    /**
     * This method checks for any update or insert operation occurred after last
     * update and then post changed records to Solr indexer for update..
     *
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public void update() throws SQLException, ClassNotFoundException, IOException, UnsupportedEncodingException, NoSuchAlgorithmException {


        if (solrDocPoster == null || mParser == null) {
            return;
        }

        // Missing stats default to the epoch and id 0, so the first run selects every record.
        Map<String, String> currIndexStats = getIndexStats();
        String lastUpdate = currIndexStats.get("lastUpdate");
        String lastRatingDate = currIndexStats.get("lastRatingDate");
        String lastChkItemStatusId = currIndexStats.get("lastChkItemStatusId");
        String lastSetNewItemDate = currIndexStats.get("lastSetNewItemDate");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Connection connection = getDbConnection();
        try {
            // New watermarks are read before the change query, so anything modified after this point
            // has a later value than the one saved and is selected again next run.
            Map<String, String> newIndexStats = getNewIndexStats(connection);

            boolean isUpdated = true;
            Statement statement = connection.createStatement();
            int recordCount = 0;

            // Four sources of change are merged: records or items modified since lastUpdate, items
            // given status 6 in status rows newer than lastChkItemStatusId, and accepted ratings and
            // newItem features modified since their own dates. Adding 1 second to modDate widens the
            // window to the saved second itself, e.g. a saved 10:00:05 also reselects rows stamped
            // 10:00:05. valRid is -1 when a record has no item with an allowed barcode, which marks it
            // for deletion below.
            String sqlGetRecs = " select distinct t.rid as rid, if(s.rid is null,-1,s.rid)as valRid "
                    + "  from (select distinct rid from opl_marcRecord m left outer join opl_item i using(rid) "
                    + "       where (date_add(i.modDate,interval 1 second)>'" + lastUpdate + "' or date_add(m.modDate,interval 1 second)>'" + lastUpdate + "')) as t "
                    + "       left outer join opl_item s on s.rid=t.rid && s.barcode not regexp '^___|^PURGED_'"
                    + " UNION select i.rid, i.rid as valRid from opl_item i inner join opl_itemstatus s using (barcode) "
                    + "       where s.id>" + lastChkItemStatusId + " && s.status=6 "
                    + " UNION select rid,rid as valRid from  opl_cmntRating where accepted=true && modDate >'" + lastRatingDate + "' "
                    + " UNION select rid,rid as valRid from  opl_featureItem where feature='newItem' && modDate >'" + lastSetNewItemDate + "' ";


            ResultSet rs = statement.executeQuery(sqlGetRecs);
            String fpath = "";
            // The loop stops at the first failed Solr call; rows after it are left for the next run
            // since stats are not saved.
            while (rs.next() && isUpdated) {
                int recId = rs.getInt("rid");
                int recValId = rs.getInt("valRid");
                fpath = getRecordFilePath(recId);
                List<SolrInputDocument> doc;
                // A record is removed from Solr when its XML file is missing, it has no allowed item,
                // or isWithdrawnRec finds no qualifying item.
                if (fpath.isEmpty() || recValId <= 0 || isWithdrawnRec(connection, recId)) {
                    System.out.printf("[%s]\t%s: delete record: %d\n", dateFormat.format(new Date()), db_name, recId);
                    isUpdated = solrDocPoster.deleteDocByRid("" + recId);
                } else {
                    System.out.printf("[%s]\t%s: update record: %d\n", dateFormat.format(new Date()), db_name, recId);
                    doc = mParser.parse2SolrDocs(fpath);
                    //add extra fields to the main doc
                    Map<String, String> optionalFields = getDocOptionalFields(connection, recId);
                    // Extra fields go only to the first document whose db field is main, ignoring
                    // case; the other documents from the same XML are posted unchanged.
                    if (optionalFields != null && optionalFields.size() > 0) {
                        for (SolrInputDocument sdoc : doc) {
                            String db = (String) sdoc.getFieldValue("db");
                            if (db.equalsIgnoreCase("main")) {

                                for (Map.Entry<String, String> entry : optionalFields.entrySet()) {
                                    sdoc.addField(entry.getKey(), entry.getValue());
                                }
                                break;
                            }
                        }

                    }

                    // Old documents for the rid are deleted before posting so documents no longer
                    // produced by the parser do not linger.
                    isUpdated = solrDocPoster.deleteDocByRid(recId + "");
                    if (isUpdated) {
                        isUpdated = solrDocPoster.update(doc);
                    }

                }
                recordCount++;
            }
            // Stats are saved only when at least one record was processed, all posts succeeded and the
            // commit succeeded; with zero records nothing is committed and the stored watermarks stay
            // as they were.
            if (recordCount > 0 && isUpdated && solrDocPoster.postCommit()) {
                saveIndexStats(newIndexStats);
            }

            rs.close();
            statement.close();
        } finally {
            // Closing the connection also releases its statements and result sets when a
            // record's parse or a query fails.
            connection.close();
        }
    }

    /**
     *
     * @return connection
     * @throws SQLException
     */
    private Connection getDbConnection() throws SQLException {
        Connection connect = null;


        Properties connectionProperties = new Properties();

        connectionProperties.put("user", this.db_user);
        connectionProperties.put("password", this.db_password);
        connect = DriverManager.getConnection("jdbc:mysql://" + db_host + ":"
                + db_port + "/" + db_name,
                connectionProperties);

        // Every new connection gets the session time zone from opl_preference before use, so now()
        // and the date comparisons in update use that zone. A zone the server refuses closes the
        // connection before the error is passed on.
        try {
            initTimezone(connect);
        } catch (SQLException ex) {
            connect.close();
            throw ex;
        }

        return connect;
    }

    private void initTimezone(Connection connect) throws SQLException {
        Statement statement = connect.createStatement();
        ResultSet rs = statement.executeQuery("select val from  opl_preference where  var='timezone'");
        if (rs.next()) {
            String timezone = rs.getString("val");
            // Without a timezone row the server's own session zone is kept.
            statement.executeQuery("set time_zone='" + timezone + "'");
        }
    }

    /**
     * Overwrites lastUpdate.txt under solrDataDir/sDb with the given text.
     */
    private void saveLastUpdateDate(String datetime) throws IOException {
        File tmpFile = new File(solrDataDir + "/" + sDb + "/lastUpdate.txt");
        FileWriter writer = new FileWriter(tmpFile);
        writer.write(datetime);
        writer.flush();
        writer.close();
    }

    /**
     * Returns the first line of lastUpdate.txt; if the file cannot be read the error is logged and
     * the epoch is returned, and an empty file gives null.
     */
    private String getLastUpdateDate() {
        FileReader reader = null;
        BufferedReader br = null;
        String lastUpdate = "1970-01-01 00:00:00";
        try {
            File tmpFile = new File(solrDataDir + "/" + sDb + "/lastUpdate.txt");
            reader = new FileReader(tmpFile);
            br = new BufferedReader(reader);
            lastUpdate = br.readLine();
            reader.close();
            br.close();
        } catch (IOException ex) {
            Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            return lastUpdate;
        }
    }

    private Map<String, String> getNewIndexStats(Connection connection) throws SQLException {
        Map<String, String> out = new HashMap<String, String>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //get max of modification date from items and documents...
        Statement statement = connection.createStatement();
        // Latest modDate across records and their items; with the inner join, records without
        // items are not counted.
        String sqlItems = "select if(max(m.modDate)> max(i.modDate),max(m.modDate),max(i.modDate)) modDate  from opl_item i inner join opl_marcRecord m using(rid)";
        
        // The database clock, not the local one, is used as the fallback for empty tables, so all
        // watermarks share one clock.
        ResultSet rs = statement.executeQuery("select now() as curDate ");
        Date curDate=new Date();
        if (rs.next()) {
            curDate = rs.getTimestamp("curDate");
        }        
        
        ResultSet rs2 = statement.executeQuery(sqlItems);
        if (rs2.next()) {
        	Date max = rs2.getTimestamp("modDate");
        	// A null max from empty tables falls back to the current database time; the rating and
        	// newItem dates below do the same.
        	if (max==null) max=curDate;
        	out.put("lastUpdate", dateFormat.format(max));
        }


        //get max of  Id of opl_itemstatus table
        String sqlChkItemStatus = "select max(id) as id  from opl_itemstatus";

        rs2 = statement.executeQuery(sqlChkItemStatus);
        if (rs2.next()) {
            String id = rs2.getString("id");
            // No status rows yields id 0, so every later status row counts as newer.
            if (id == null) {
                id = "0";
            }
            out.put("lastChkItemStatusId", id);
        }

        //get max of modDate of opl_cmntRating table
        String sql = "select max(modDate) lastRatingDate from opl_cmntRating where accepted=true";
        rs2 = statement.executeQuery(sql);
        if (rs2.next()) {
            Date max=rs2.getTimestamp("lastRatingDate");
            if (max==null)
            	max=curDate;
            out.put("lastRatingDate", dateFormat.format(max));
        }

        //get max of modDate of featureItem where feature='newItem'
        sql = "select max(modDate) lastSetNewItemDate from opl_featureItem where feature='newItem'";
        rs2 = statement.executeQuery(sql);
        if (rs2.next()) {
            Date max=rs2.getTimestamp("lastSetNewItemDate");
            if (max==null)
            	max=curDate;
            out.put("lastSetNewItemDate", dateFormat.format(max));
        }        
        return out;
    }

    private Map<String, String> getIndexStats() {
        Map<String, String> stats = new HashMap<String, String>();
        try {
            stats = getSoltetecConfig(solrDataDir + "/" + sDb + "/indexStats.txt");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Whatever the file held, all four keys are present on return, with defaults for any
            // missing one.
            if (!stats.containsKey("lastUpdate")) {
                stats.put("lastUpdate", "1970-01-01 00:00:00");
            }
            if (!stats.containsKey("lastChkItemStatusId")) {
                stats.put("lastChkItemStatusId", "0");
            }
            if (!stats.containsKey("lastRatingDate")) {
                stats.put("lastRatingDate", "1970-01-01 00:00:00");
            }
            if (!stats.containsKey("lastSetNewItemDate")) {
                stats.put("lastSetNewItemDate", "1970-01-01 00:00:00");
            }            
            return stats;
        }
    }

    /**
     * Overwrites indexStats.txt with one key=value line per entry, the format getSoltetecConfig reads
     * back; the directory solrDataDir/sDb must already exist.
     */
    private void saveIndexStats(Map<String, String> stats) throws IOException {
        File tmpFile = new File(solrDataDir + "/" + sDb + "/indexStats.txt");
        FileWriter writer = new FileWriter(tmpFile);
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        writer.flush();
        writer.close();
    }

    /**
     *
     * @param recID
     * @return
     */
    private String getRecordFilePath(int recID) {
        // The folder is recID/1000 rounded up: 1000 gives 1, 1001 gives 2, 2500 gives 3.
        int subFold = new Double(recID / 1000d).intValue();

        if (recID % 1000 > 0) {
            subFold++;
        }

        String fPath = zDataDir + "/" + subFold + "/" + recID + ".xml";

        File marcFile = new File(fPath);
        // An empty string signals a missing file, which update treats as a delete.
        if (marcFile.exists()) {
            return fPath;
        }
        return "";
    }

    /**
     *
     * @param connection
     * @param recID
     * @return
     * @throws SQLException
     */
    private boolean isWithdrawnRec(Connection connection, int recID) throws SQLException {

        // Counts the record's items whose latest status row, by highest id per barcode, is absent
        // or not 13 and whose barcode does not match the excluded pattern; the record counts as
        // withdrawn only when that count is 0.
        String sql = "select count(*) as count from opl_item i left outer join "
                + " (select barcode,status from opl_itemstatus inner join (select max(id) id  from opl_itemstatus s  inner join opl_item using(barcode) where rid=" + recID + " group by s.barcode ) t using(id)) t2 using(barcode)"
                + " where (t2.status is null || t2.status<>13)&& i.barcode not regexp '___' && i.rid=" + recID;

        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            int count = rs.getInt("count");
            if (count > 0) {
                statement.close();
                return false;
            }
        }
        statement.close();
        return true;
    }

    /**
     *
     * @param connection
     * @param recID
     * @return
     * @throws SQLException
     */
    private Map<String, String> getDocOptionalFields(Connection connection, int recID) throws SQLException {
        Map<String, String> optionalFields = new HashMap<String, String>();

        Statement statement = connection.createStatement();

        ResultSet rs = statement.executeQuery("select count(rid) totalReview, round(AVG(rate),1) avgRating from opl_cmntRating where accepted=true && rid=" + recID + " && deleted=0");
        if (rs.next()) {
            float avgRating = rs.getFloat("avgRating");
            int totalReview = rs.getInt("totalReview");
            // Rating fields are set only when the average is above 0, so unrated records get none
            // of them.
            if (avgRating > 0) {
                optionalFields.put("totalReview", totalReview + "");
                optionalFields.put("avgRating", avgRating + "");

                String numOfStarsRating = "";
                // Stars are rounded to halves: a fractional part strictly between 0.25 and 0.75
                // gives floor plus .5, anything else rounds to the nearest whole, e.g. 3.4 gives
                // 3.5, 3.8 gives 4 and 3.2 gives 3.
                double remainder = avgRating - Math.floor(avgRating);
                if (remainder > 0.25 && remainder < 0.75) {
                    numOfStarsRating = String.format("%d.5", Math.round((float) Math.floor(avgRating)));

                } else {
                    numOfStarsRating = String.format("%d", Math.round(avgRating));

                }
                optionalFields.put("numOfStarsRating", numOfStarsRating);
            }
        }

        // Dates are written in the Solr date layout; with no matching rows max and min return
        // null, so these fields can be added with a null value.
        rs = statement.executeQuery("select DATE_FORMAT(max(cmntDate),'%Y-%m-%dT%H:%i:%sZ') lastReviewed from opl_cmntRating where accepted=true && rid=" + recID + " && deleted=0");
        if (rs.next()) {
            optionalFields.put("lastReviewed", rs.getString("lastReviewed"));
        }

        rs = statement.executeQuery("select DATE_FORMAT(min(dateImport),'%Y-%m-%dT%H:%i:%sZ') dateImport  from opl_item where rid=" + recID);

        if (rs.next()) {
            optionalFields.put("dateImport", rs.getString("dateImport"));
        }

        rs = statement.executeQuery("select DATE_FORMAT(min(expiryDate),'%Y-%m-%dT%H:%i:%sZ') expiryDate  from opl_featureItem where feature='newItem' && rid=" + recID);

        if (rs.next()) {
            optionalFields.put("dateNewItemExpire", rs.getString("expiryDate"));
        }
        statement.close();

        return optionalFields;
    }

    /**
     *
     * @param confPath
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void loadConfig(String confPath) throws FileNotFoundException, IOException {
        // Reads the config before checking the file; an unreadable file gives an empty map, so
        // only the error message is printed and all fields keep their defaults.
        Map<String, String> sysPro = getSoltetecConfig(confPath);
        File f = new File(confPath);
        if (!f.exists() || !f.canRead()) {
            System.err.printf("Error: unable to read %s", confPath);
        }

        if (sysPro.containsKey("zDatabase")) {
            sDb = sysPro.get("zDatabase");
        } else {
            System.err.printf("Error: database name is missing in %s", confPath);
        }

        if (sysPro.containsKey("sHost")) {
            sHost = sysPro.get("sHost");
        }

        if (sysPro.containsKey("sPort")) {
            sPort = sysPro.get("sPort");
        }

        // e.g. zRoot=/z, zPort=7090 and zDatabase=lib give /z/7090/record/lib; sDb is set above,
        // so it is already known here.
        if (sysPro.containsKey("zRoot") && sysPro.containsKey("zPort")) {
            zDataDir = String.format("%s/%s/record/%s", sysPro.get("zRoot"), sysPro.get("zPort"), sDb);
        }

        if (sysPro.containsKey("db_host")) {
            db_host = sysPro.get("db_host");
        }

        if (sysPro.containsKey("db_name")) {
            this.db_name = sysPro.get("db_name");
        }

        if (sysPro.containsKey("db_password")) {
            this.db_password = sysPro.get("db_password");
        }

        if (sysPro.containsKey("db_port")) {
            this.db_port = sysPro.get("db_port");
        }

        if (sysPro.containsKey("db_user")) {
            this.db_user = sysPro.get("db_user");
        }


    }

    /**
     *
     * @param confPath
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    private Map<String, String> getSoltetecConfig(String confPath) throws FileNotFoundException, IOException {
        Map<String, String> sysPro = new HashMap<String, String>();
        FileReader reader = null;
        try {
            reader = new FileReader(confPath);
            BufferedReader br = new BufferedReader(reader);
            String line = "";
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                // Splits at the first '=' only, so a=b=c gives key a and value b=c; lines with no
                // '=' or starting with '=' are skipped, later duplicates overwrite earlier ones,
                // and spaces around the '=' stay in key and value.
                int indx = line.indexOf('=');
                if (indx > 0) {
                    sysPro.put(line.substring(0, indx), line.substring(indx + 1));
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing or unreadable file is logged and yields an empty or partial map rather
            // than an exception.
            Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Indexer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return sysPro;
    }
}
