/*
 * Converts signature objects to and from JSON with one shared Gson instance.
 */
package crawler.common.github.util;

import com.google.gson.Gson;

import crawler.common.github.signature.GitHubSignature;

public class SignatureHelper {
    private final static Gson mapper = new Gson();

    /**
     * The declared type GitHubSignature makes Gson write only apiUrl and etag, even for a
     * subclass; use the Class overload to keep subclass fields.
     */
    public static String buildSignature(GitHubSignature signature) {
        return mapper.toJson(signature, GitHubSignature.class);
    }

    public static <T> String buildSignature(T signature, Class<T> clazz) {
        return mapper.toJson(signature, clazz);
    }

    public static GitHubSignature getSignature(String signature) {
        return getSignature(signature, GitHubSignature.class);
    }

    public static <T> T getSignature(String signature, Class<T> clazz) {
        return mapper.fromJson(signature, clazz);
    }
}
