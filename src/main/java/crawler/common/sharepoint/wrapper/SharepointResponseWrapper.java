/*
 * Collects the result of one asynchronous JAX-WS call and lets a caller block for it up to
 * servicesTimeout milliseconds. handleResponse stores the value or the exception and releases the
 * single-count latch that waitForResponse awaits; the done flag makes later callbacks return at
 * once.
 */
package crawler.common.sharepoint.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

public class SharepointResponseWrapper<T> implements AsyncHandler<T> {
	private static final String OMITTED_ERROR_MESSAGE = "org.apache.cxf.interceptor.Fault: Could not send Message";
	private CountDownLatch countDownLatch = new CountDownLatch(1);
	private SharepointPropertiesWrapper sharepointPropertiesWrapper;
	public T response;
	public List<Exception> exceptions = new ArrayList<>();
	public AtomicBoolean done = new AtomicBoolean(false);
	
	
	public SharepointResponseWrapper(
			SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
	}



	@Override
	public void handleResponse(Response<T> res) {
		// Only the first callback that finishes counts; later ones are ignored.
		if (done.get()) return;
		try {
			response = res.get();
			done.set(true);
			countDownLatch.countDown();
		} catch (InterruptedException | ExecutionException e) {
			exceptions.add(e);
			
			// "Could not send Message" faults are kept but do not finish the wait
			String message = e.getMessage();
			// Such faults leave the latch closed, so the wait goes on until a later callback or
			// the timeout; a null message finishes.
			if (message == null || !message.contains(OMITTED_ERROR_MESSAGE)) {
				done.set(true);
				countDownLatch.countDown();
			}
		}
	}
	
	/**
	 * True once a callback released the latch, false if the timeout passes first; callers then
	 * read response and exceptions.
	 */
	public boolean waitForResponse() throws InterruptedException {
		return countDownLatch.await(sharepointPropertiesWrapper.servicesTimeout, TimeUnit.MILLISECONDS);
	}
}
