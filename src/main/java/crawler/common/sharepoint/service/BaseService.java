/*
 * Each concrete service adapter passes its port interface, service path and service QName to this
 * base. It calls init once to get a CXF proxy in soap and then makes its calls through that proxy.
 * init reads the shared properties wrapper to set the conduit's timeouts, chunking, credentials
 * and TLS host-name check. close destroys the proxy and resets soap to null, so init must run
 * again before further calls. For asynchronous calls, waitForResponse turns what a response
 * wrapper collected into a return or an exception, and newRetryerBuilder supplies the retry policy
 * that acts on those exceptions.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Base of the SOAP service adapters: builds the port of one SharePoint web service at the site's
 * endpoint and waits for the answers of its asynchronous calls.
 */
public abstract class BaseService<T> {

    static {
        // CXF's HttpURLConnection transport: it sends unchunked requests and answers NTLM
        // challenges (the JDK HttpClient transport does neither).
        if (System.getProperty("org.apache.cxf.transport.http.forceURLConnection") == null) {
            // The property is set only when absent, so a value given on the command line, or set
            // before this class loads, is kept. This runs once, on first use of the class, ahead
            // of any init.
            System.setProperty("org.apache.cxf.transport.http.forceURLConnection", "true");
        }
    }

    /**
     * The CXF proxy for the port: null before init and after close.
     */
    protected T soap;
    protected SharepointPropertiesWrapper sharepointPropertiesWrapper;
    /**
     * endpoint is the site URL that the service path is appended to. endpointAddress holds the
     * joined result once init has run and appears in the error messages of waitForResponse.
     */
    protected String endpoint;
    protected String endpointAddress;

    /**
     * Fixed per subclass and read only by init.
     */
    private final Class<T> port;
    private final String servicePath;
    private final QName service;

    /**
     * Only stores its arguments; nothing connects until init.
     */
    public BaseService(String endpoint, Class<T> port, String servicePath, QName service,
                       SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        this.endpoint = endpoint;
        this.port = port;
        this.servicePath = servicePath;
        this.service = service;
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    }

    /**
     * Creates the port at endpoint + service path, with the crawl account's credentials
     * (DOMAIN\\user), the services timeout for connecting and reading, and optional SOAP logging.
     */
    public void init() {
        endpointAddress = endpoint + servicePath;
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(port);
        factory.setServiceName(service);
        factory.setAddress(endpointAddress);
        // The interceptors go on the factory before create so that the proxy built from it carries
        // them.
        if (sharepointPropertiesWrapper.logSoapMessages) {
            factory.getInInterceptors().add(new LoggingInInterceptor());
            factory.getOutInterceptors().add(new LoggingOutInterceptor());
        }
        // create returns Object; the cast checks it against the port interface.
        soap = port.cast(factory.create());

        // The conduit belongs to this proxy, so the settings below affect only this service.
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(soap).getConduit();
        HTTPClientPolicy policy = new HTTPClientPolicy();
        // One value, in milliseconds, covers both connecting and waiting for the answer; the same
        // number appears in the TimeoutException text of waitForResponse.
        policy.setConnectionTimeout(sharepointPropertiesWrapper.servicesTimeout);
        policy.setReceiveTimeout(sharepointPropertiesWrapper.servicesTimeout);
        policy.setAllowChunking(false);
        conduit.setClient(policy);

        // Without a username no credentials are set. A null or empty domain sends the bare
        // username; domain CORP with user crawl gives CORP\crawl.
        if (sharepointPropertiesWrapper.username != null) {
            AuthorizationPolicy authorization = new AuthorizationPolicy();
            String domain = sharepointPropertiesWrapper.domain;
            authorization.setUserName(domain == null || domain.isEmpty()
                    ? sharepointPropertiesWrapper.username
                    : domain + "\\" + sharepointPropertiesWrapper.username);
            authorization.setPassword(sharepointPropertiesWrapper.password);
            conduit.setAuthorization(authorization);
        }
        // Only the certificate host-name check is turned off; these parameters replace any TLS
        // settings the conduit had.
        if (sharepointPropertiesWrapper.avoidSslHostnameVerification) {
            TLSClientParameters tls = new TLSClientParameters();
            tls.setDisableCNCheck(true);
            conduit.setTlsClientParameters(tls);
        }
    }

    /**
     * The null check makes a second close, or a close without init, do nothing.
     */
    public void close() {
        if (soap != null) {
            Client client = ClientProxy.getClient(soap);
            client.destroy();
            soap = null;
        }
    }

    /**
     * Waits for the answer of one asynchronous call. On timeout the call is cancelled; a failed
     * call throws its cause, so that the retryer retries it.
     */
    protected void waitForResponse(SharepointResponseWrapper<?> wrapper, Future<?> future)
            throws Exception {
        // The code treats false as the call still running when the wait ended: the future is then
        // cancelled, and a TimeoutException follows unless an error was recorded.
        boolean finished = wrapper.waitForResponse();
        // A response wins over any recorded exceptions and over the finished flag.
        if (wrapper.response != null) {
            return;
        }
        if (!wrapper.exceptions.isEmpty()) {
            // Only the last recorded exception is thrown; earlier ones are dropped.
            Exception e = wrapper.exceptions.get(wrapper.exceptions.size() - 1);
            // Unwraps one ExecutionException level: an ExecutionException around a
            // SocketTimeoutException throws the SocketTimeoutException itself.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            if (!finished) {
                future.cancel(true);
            }
            // A cause that is not an Exception, such as an Error, is wrapped so the method can
            // still throw Exception.
            throw cause instanceof Exception ? (Exception) cause
                    : new SharepointHttpException("Call to " + endpointAddress + " failed", cause);
        }
        // No response and no error: unfinished means a timeout, while finished falls through to
        // the empty-response error.
        if (!finished) {
            future.cancel(true);
            throw new TimeoutException("No response from " + endpointAddress + " within "
                    + sharepointPropertiesWrapper.servicesTimeout + " ms");
        }
        throw new SharepointHttpException("Empty response from " + endpointAddress);
    }

    /**
     * Retries a failing call twice, half a second apart.
     */
    protected <V> RetryerBuilder<V> newRetryerBuilder(RetryerBuilder<V> builder) {
        // stopAfterAttempt(3) counts the first call, so there are at most three attempts and two
        // 500 ms waits. retryIfException retries on every Exception, including the
        // TimeoutException from waitForResponse. The builder passed in is configured and returned,
        // and the caller builds the retryer.
        return builder.retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                .withWaitStrategy(WaitStrategies.fixedWait(500, TimeUnit.MILLISECONDS));
    }
}
