// Stand-in for the host platform's search cluster (its SolrClientFactory and CollectionManager):
// an embedded Solr (solr-core) whose home is a folder; each collection is one core made from the
// "crawldb" config set under stubs/resources/solr/configsets.
package com.ixsadex.runner;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.SolrClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

/** One CoreContainer per instance, started on first use and shut down with the JVM. */
public class SolrHost implements SolrClientFactory, CollectionManager {

  private static final String CONFIG_SET = "crawldb";
  private static final String[] CONFIG_FILES = {"solrconfig.xml", "managed-schema.xml"};

  private final Path home;
  private CoreContainer cores;

  /** home: the Solr home folder (solr.xml, configsets/, one folder per core). */
  public SolrHost(Path home) {
    this.home = home;
  }

  private synchronized CoreContainer cores() {
    if (null == cores) {
      try {
        Path conf = home.resolve("configsets").resolve(CONFIG_SET).resolve("conf");
        Files.createDirectories(conf);
        for (String f : CONFIG_FILES) {
          try (InputStream in = SolrHost.class.getClassLoader().getResourceAsStream("solr/configsets/" + CONFIG_SET + "/conf/" + f)) {
            Files.copy(in, conf.resolve(f), StandardCopyOption.REPLACE_EXISTING);
          }
        }
        if (!Files.exists(home.resolve("solr.xml"))) {
          Files.writeString(home.resolve("solr.xml"), "<solr/>\n");
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      CoreContainer c = CoreContainer.createAndLoad(home);
      Runtime.getRuntime().addShutdownHook(new Thread(c::shutdown));
      cores = c;
    }
    return cores;
  }

  /** A client for the core; with no such core, its requests fail (SolrException) as a remote one's. */
  @Override
  public SolrClient getSolrServer(String collection) {
    return new EmbeddedSolrServer(cores(), collection);
  }

  @Override
  public ItemReadStore.ItemAndVersion<Collection> getCollection(String id) {
    return null == cores().getCoreDescriptor(id)
        ? new ItemReadStore.ItemAndVersion<>(null, -1)
        : new ItemReadStore.ItemAndVersion<>(new Collection(id, null, "default", -1, null), 0);
  }

  @Override
  public void createCollection(Collection collection, boolean ignoreIfExists) {
    if (getCollection(collection.getId()).isPresent()) {
      if (ignoreIfExists) {
        return;
      }
      throw new RESTError("Collection exists: " + collection.getId());
    }
    cores().create(collection.getId(), Map.of("configSet", CONFIG_SET));
  }

  @Override
  public void deleteCollection(String id, boolean deleteSolrCollection, boolean purge, boolean force, int timeout) {
    if (!getCollection(id).isPresent()) {
      throw new RESTError("No collection " + id);
    }
    cores().unload(id, true, true, true);
  }
}
