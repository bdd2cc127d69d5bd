/*
 * Describes a GitHub repository connector type to the AndaType base class. It names GitHubFetcher
 * as the fetcher, lists the fetcher property keys and their display order, and supplies fixed
 * global settings plus a default of one fetch thread. Before the inherited validation runs,
 * validate fills in a missing fetchThreads value from the schema default, so the filled value is
 * checked along with the rest.
 */
package com.ixsadex.connectors.anda.type;

import com.google.common.primitives.Ints;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.github.GitHubFetcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GitHubAndaType extends AndaType {

  public GitHubAndaType() {
    super("Repository", "GitHub", "GitHub");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return GitHubFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Keys handed through to the fetcher. getMainPropertiesOrder repeats them with startLinks
    // inserted second, so the two lists have to be edited together.
    return new String[]{
      "github_enterprise",
      "github_base_url",
      "github_username",
      "github_password",
      "github_oauth_token",
      "github_accept_self_signed_ssl_certificate",
      "branches",
      "commits",
      "commit_diffs",
      "commit_comments",
      "blobs",
      "pull_requests",
      "pull_request_comments",
      "issues",
      "issue_comments",
      "tags",
      "milestones",
      "releases",
      "collaborators"
    };
  }

  @Override
  protected String[] getMainPropertiesOrder() {
    return new String[]{
      "github_base_url",
      "startLinks",
      "github_enterprise",
      "github_username",
      "github_password",
      "github_oauth_token",
      "github_accept_self_signed_ssl_certificate",
      "branches",
      "commits",
      "commit_diffs",
      "commit_comments",
      "blobs",
      "pull_requests",
      "pull_request_comments",
      "issues",
      "issue_comments",
      "tags",
      "milestones",
      "releases",
      "collaborators"
    };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialisation builds an anonymous HashMap subclass. HashMap accepts the null
    // values stored for restrictToTreeIgnoredHostPrefixes and splitCSV.
    return new HashMap<String, Object>() {
      {
        put("restrictToTree", false);
        put("restrictToTreeAllowSubdomains", false);
        put("restrictToTreeUseHostAndPath", false);
        put("restrictToTreeIgnoredHostPrefixes", null);
        put("splitCSV", null);
        put("fetchDelayMSPerHost", false);
        put("aliasExpiration", -1);
        put("retainOutlinks", true);
        put("legalURISchemes", new String[]{"http", "https"});
        put("reevaluateCrawlDBOnStart", false);
        put("trackEmbeddedIDs", false);
        put("splitArchives", false);
      }
    };
  }

  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    return new HashMap<String, Object>() {
      {
        // Replaces the general fetchThreads default with 1, which matches the overwritten
        // description below.
        put("fetchThreads", 1);
      }
    };
  }

  @Override
  public Map<String, String> getGlobalOverwrittenDescriptions() {
    return new HashMap<String, String>() {
      {
        put("fetchThreads", "The number of threads to use during fetching. The value is 1 when 'enterprise:false', if 'enterprise:true' the threads can be incremented");
      }
    };
  }

  @Override
  public List<ValidationError> validate(DataSource dataSource) {
    // This has to run before super.validate, so that an unset fetchThreads is validated with its
    // default value already in place.
    addOverwrittenValues(dataSource);

    return super.validate(dataSource);
  }

  public void addOverwrittenValues(DataSource dataSource) {
    Map<String, Object> map = dataSource.getProperties();

    // Walks every schema property but acts only on a key equal to fetchThreads, ignoring case. The
    // value is written into the map returned by getProperties under the schema's own spelling of
    // the key.
    for (Map.Entry<String, AnyType> schemaProperty : schema.getProperties().entrySet()) {
      Object value = map.get(schemaProperty.getKey());

      // fill in fetchThreads from its schema default when it is missing
      if (schemaProperty.getKey().equalsIgnoreCase("fetchThreads") && value == null && schemaProperty.getValue().getDefaultValue() != null) {
        Object defaultValue = schemaProperty.getValue().getDefaultValue();

        // a Long default is narrowed to int
        if (defaultValue instanceof Long) {
          // Guava's Ints.checkedCast turns the Long into an Integer, for example 1L into 1. It
          // throws IllegalArgumentException if the value is outside the int range.
          map.put(schemaProperty.getKey(), Ints.checkedCast((long) defaultValue));
        } else {
          map.put(schemaProperty.getKey(), defaultValue);
        }
      }
    }
  }
}
