/*
 * Feeds crawled content into a connectors pipeline. init takes the pipeline and its context from
 * the crawl config view and sets up a transformer for two date fields. emit turns each Content
 * into a PipelineDocument and processes it. delete turns crawl ids into delete-by-query documents,
 * batching several ids into one query.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.emit.Emitter;
import crawler.transform.Transformer;
import crawler.transform.impl.EpochToSolrDateTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.util.ClientUtils;

public class ConnectorsEmitter implements Emitter {
    @Property(type= Property.Type.OBJECT, defaultValue = "__EMPTY__", desc = "Pipeline")
    public static final String PIPELINE_KEY = "pipeline";

    @Property(type= Property.Type.OBJECT, defaultValue = "__EMPTY__", desc = "Pipeline context")
    public static final String CONTEXT_KEY = "context";
    
    /**
     * Each id matches its own document plus any document whose id starts with that id followed by
     * '#'.
     */
    private final static String DELETE_BY_QUERY = "_query_:{!field f='id' v='%s'} OR _query_:{!prefix f='id' v='%s#'}";

    PipelineProcessor pipeline;
    Context ctx;
    Transformer dateTransformer;
    
    @Override
    public void init(CrawlConfig.View<Emitter> view) throws ComponentInitException {
      pipeline = (PipelineProcessor)view.get(PIPELINE_KEY);
      ctx = (Context)view.get(CONTEXT_KEY);
      // The sub-transformer works only on the lastModified and fetchedDate fields.
      dateTransformer = ComponentFactory.initSubComponent(EpochToSolrDateTransformer.class.getName(),
          Transformer.class, Collections.singletonMap("fieldNames", new String[] {"lastModified","fetchedDate"}));
    }

    @Override
    public void shutdown() { /* do nothing */ }

    @Override
    public void validateConfig(CrawlConfig.View view) throws CrawlConfigException { /* do nothing */ }

    @Override
    public void emit(List<Content> docs) throws Exception {
      for (Content c : docs) {
        // The transformer runs only when both date fields hold Long values. If either one is
        // missing or of another type, both fields pass through unchanged.
        if (c.isFieldOfType("lastModified", Long.class) && c.isFieldOfType("fetchedDate", Long.class))
          dateTransformer.transform(c);
        
        PipelineDocument doc = convert(c);
        if (doc != null)
          pipeline.process(doc, ctx);
      }
    }

    @Override
    public void delete(List<String> ids) throws Exception {
      // batch the deletes, up to 10 ids per query
      Iterator<String> itr = ids.iterator(); 
      StringBuilder dbq = new StringBuilder();
      // Here i counts the ids already joined into the current query. The tenth id, or the last id
      // in the list, sends the query and starts a new one, so 25 ids give queries of 10, 10 and 5
      // ids. An empty list sends no query at all.
      for (int i=0; itr.hasNext();) {
        String id = itr.next();
        // single quotes would end the quoted local-param value
        String escapedID = ClientUtils.escapeQueryChars(id).replace("'", "\\'");
        dbq.append(String.format(DELETE_BY_QUERY, escapedID, escapedID));
        if (i<9 && itr.hasNext()) {
          dbq.append(" OR ");
          i++;
        } else {
          PipelineDocument delete = PipelineDocument.newDeleteByQuery(dbq.toString(), false);
          pipeline.process(delete, ctx);
          i = 0;
          dbq = new StringBuilder();
        }
      }      
    }
    
    /**
     * The id comes from the first value of the id field. That field is then removed so it is not
     * copied again as an ordinary field. Each value of a field with several values is added as a
     * separate addField call under the same name.
     */
    private static final PipelineDocument convert(Content c) {
      PipelineDocument doc = new PipelineDocument();
      doc.setId(c.<String>getFirstFieldValueAs("id", String.class));
      doc.setContent(c.getRawContent());
      c.removeField("id");
      for (Content.Field<?> f : c.getFields()) {
        Collection<?> v = f.getValues();
        for (Object o : v)
          doc.addField(f.getName(), o, new String[] {"creator", "lucid.anda"});
      }
      return doc;
    }
}
