/*
 * Wraps a SolrJ HttpSolrServer bound to one Solr URL and offers add, delete and commit calls that
 * report failure as false instead of throwing. Each method catches SolrServerException and
 * IOException, logs them at SEVERE and returns false. None of the add or delete methods commits;
 * postCommit sends the commit. deleteDocByRid relies on the "db" and "rid" fields that
 * MarcXmlSolrParser writes on its main, subject and author documents.
 */
package galvotia;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class SolrDocPoster {

   /**
    * One client for the poster's lifetime, created in the constructor and used by every method.
    */
   private HttpSolrServer server;

   public SolrDocPoster(String solrAddr) throws MalformedURLException {
      server = new HttpSolrServer(solrAddr);
   }

   /**
    * commit changes
    */
   public boolean postCommit() {
      boolean result = true;
      try {
         // Commits pending adds and deletes from this and other clients of the same core.
         server.commit();
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }

   /**
    * update a Solr doc
    * 
    * @param doc
    */
   public boolean update(SolrInputDocument doc) {
      boolean result = true;
      try {
         // Sends one document; it still needs postCommit.
         server.add(doc);
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }

   /**
    * update docs
    * 
    * @param docs
    */
   public boolean update(Collection<SolrInputDocument> docs) {
      boolean result = true;
      try {
         // Sends the whole collection in one request, so one failure gives false for all of them.
         server.add(docs);
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }
   
   /**
    * delete the main, subject and author docs of a given record id
    * 
    * @param rid
    */
   public boolean deleteDocByRid(String rid) {
      boolean result = true;
      try {
         // E.g. rid "123" gives "db:(main OR subject OR author) AND rid:123"; escaping keeps
         // characters such as ':' in a rid from changing the query.
         server.deleteByQuery("db:(main OR subject OR author) AND rid:"
               + ClientUtils.escapeQueryChars(String.valueOf(rid)));
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }


   /**
    * delete a doc with a given id
    * 
    * @param id
    */
   public boolean deleteDoc(String id) {
      boolean result = true;
      try {
         // Matches the uniqueKey value, such as a main doc id or an "aut_..." id.
         server.deleteById(id);
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }

   /**
    * delete a list of docs with a list of ids
    * 
    * @param ids
    */
   public boolean deleteDoc(List<String> ids) {
      boolean result = true;
      try {
         // Deletes every listed id in one request.
         server.deleteById(ids);
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }

   /**
    * clean Solr doc db
    */
   public boolean cleanDb() {
      boolean result = true;
      try {
         // "*:*" matches every document in the core, not just those this parser wrote.
         server.deleteByQuery("*:*");
      } catch (SolrServerException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      } catch (IOException ex) {
         Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, null, ex);
         result = false;
      }
      return result;
   }
}
