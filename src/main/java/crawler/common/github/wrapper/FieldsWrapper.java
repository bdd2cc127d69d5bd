package crawler.common.github.wrapper;

/**
 * The parts of a GitHub url (owner, repository, branch, ...) that UrlsBuilder joins into API urls.
 */
public class FieldsWrapper {

    public String apiUrl;

    public String baseUrl;

    public String owner;

    public String repository;

    public String branch;

    public String commitSha;

    public String folder;

    public String number;

}
