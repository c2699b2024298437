/*
 * Runs prepared HTTP requests on one fixed-size pool shared by the whole application:
 * jobAddingInThreadPool submits a copy of this job, and run sends the request and blocks its
 * worker until the response or a failure arrives.
 */
package com.bramezo.msn.AsyncHttpClientWithThreadPool;

import com.ning.http.client.AsyncHttpClient.BoundRequestBuilder;
import com.bramezo.init.StartUpInitializer;
import com.bramezo.web.utils.ActionEvent;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class BramezoThreadPoolExecutor implements Runnable {

	ActionEvent event;
	private BoundRequestBuilder boundRequestBuilder;
	public static ThreadPoolExecutor pool;
	static{
		// The startup properties must already be loaded when this class is first used; a
		// non-numeric bramezo.poolsize makes class initialization fail.
		Properties props = StartUpInitializer.mongoConfigProp;

		int MAX_Pool_Size = 0;
		if (props.getProperty("bramezo.poolsize") != null) {
			MAX_Pool_Size = Integer.parseInt(props.getProperty("bramezo.poolsize"));
		}else {
			MAX_Pool_Size = 2;						// Default thread pool size when bramezo.poolsize is not configured
		}
		pool =  (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_Pool_Size);
	}
	public BramezoThreadPoolExecutor(ActionEvent event, BoundRequestBuilder boundRequestBuilder) {
		this.event = event;
		this.boundRequestBuilder = boundRequestBuilder;
	}

	@Override
	public void run() {

		try {
			boundRequestBuilder.execute().get();
		} catch (InterruptedException | ExecutionException e) {
			// Failures are only printed; the code that submitted the job never sees them.
			e.printStackTrace();
		}
	}

	public void jobAddingInThreadPool() {

		BramezoThreadPoolExecutor bramezoThreadPoolExecutor = new BramezoThreadPoolExecutor(event, boundRequestBuilder);
		pool.execute(bramezoThreadPoolExecutor);
		
	}

}
