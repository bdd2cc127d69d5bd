/*
 * Turns a JSON array of objects into a UrlsWrapper holding one string per element. The string
 * comes from a field chosen by the GitHubType that the calling thread stored in the shared
 * ThreadLocal. The caller must set that value before Gson calls deserialize, because one
 * deserializer instance serves every thread.
 */
package crawler.common.github.deserializer;

import static crawler.common.github.util.GitHubConstants.HTML_URL;
import static crawler.common.github.util.GitHubConstants.LOGIN;
import static crawler.common.github.util.GitHubConstants.NAME;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import crawler.common.github.util.GitHubType;
import crawler.common.github.wrapper.UrlsWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This class is used to map a List of JSON Objects to List of Strings
 *
 *
 */
public class UrlsDeserializer implements JsonDeserializer<UrlsWrapper> {
    /**
     * Read on each call, not at construction; a null value makes the switch below throw
     * NullPointerException.
     */
    private ThreadLocal<GitHubType> urlsThreadLocal;

    public UrlsDeserializer(ThreadLocal<GitHubType> urlsThreadLocal) {
        this.urlsThreadLocal = urlsThreadLocal;
    }

    @Override
    public UrlsWrapper deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        UrlsWrapper urlsWrapper = new UrlsWrapper();
        urlsWrapper.urls = new ArrayList<>();
        // The cast assumes the input is an array; any other JSON element fails with
        // ClassCastException.
        JsonArray jsonArray = (JsonArray) json;

        GitHubType type = urlsThreadLocal.get();

        String field = null;
        switch (type) {
            case REPOSITORY:
            case COMMIT:
            case PULL_REQUEST:
            case ISSUE:
                field = HTML_URL;
                break;

            case BRANCH:
                field = NAME;
                break;
            case ORGANIZATION:
                field = LOGIN;
                break;

            // CONTENT, or any kind not listed above, yields an empty list without reading the
            // array.
            default:
                return urlsWrapper;
        }

        // Each element must be an object holding the chosen field; for BRANCH,
        // [{"name":"main"},{"name":"dev"}] gives urls ["main","dev"].
        for (JsonElement jsonElement : jsonArray) {
            urlsWrapper.urls.add(jsonElement.getAsJsonObject().get(field).getAsString());
        }

        return urlsWrapper;
    }
}
