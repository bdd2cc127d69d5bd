/*
 * Declares the operations a Drupal REST client offers: signing in, listing node and taxonomy term
 * links, and fetching single nodes, files, comments and taxonomy terms as DTOs. It also exposes
 * the HTTP client, host and endpoint the client talks to. AbstractDrupalClient supplies the host,
 * endpoint, client and shutdown, and leaves login and the fetch methods to its subclasses.
 */
package crawler.common.drupal;

import crawler.common.drupal.dto.DrupalComment;
import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalFile;
import crawler.common.drupal.dto.DrupalNode;
import crawler.common.drupal.dto.DrupalTaxonomyTerm;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Abstraction for communicating with a Drupal system's REST API.
 */
public interface DrupalClient {
  /**
   * Kinds of Drupal URL that getType reports for a document URL.
   */
  enum DrupalURLType {
    BASE, NODE, USER, COMMENT, FILE, TAXONOMY_VOCABULARY, TAXONOMY_TERM, UNKNOWN
  } 
  
  int login(String username, String password) throws IOException;
  List<String> getNodesAsLinks() throws IOException;
  Map<String, DrupalDTO> getLinksFromNode(DrupalNode node) throws IOException;
  
  DrupalNode getNode(String nodeAsLink) throws IOException;
  DrupalDTO getDTO(String url) throws IOException;
  DrupalFile getFile(String fileAsLink) throws IOException;
  DrupalComment getComment(String comment) throws IOException;
  DrupalTaxonomyTerm getTaxonomyTerm(String taxonomyTerm) throws IOException;
  List<String> getTaxonomyTermAsLinks() throws IOException;
  
  HttpClient getClient();
  URI getHostname();
  String getEndpoint();
  void shutdown();
    DrupalURLType getType(String docURL);
}
