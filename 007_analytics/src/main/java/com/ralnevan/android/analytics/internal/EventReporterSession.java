/*
 * Builds analytics events into JSON and runs each through an ordered list of payload decorators on
 * an executor thread. The resulting string is handed to a RequestSender. Each session gets its id
 * from a SessionIdGenerator, the last decorator added at construction. A start event is reported
 * on construction and an end event on close. A login can add a LoginPayload once; the decorator
 * list is shared by the reporting threads and guarded by locking on the list.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.models.JSONBuilder;
import com.ralnevan.ww.android.network.ResponseHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Reporting Events to the Analytics Server.
 */
public final class EventReporterSession implements IEventReporterSession {
	/**
	 * Applied in order to each payload. A LoginPayload from the first constructor comes first,
	 * then the supplied decorators, then the session id generator.
	 */
	private ArrayList<PayloadDecorator> decorators = new ArrayList<PayloadDecorator>();

    private RequestSender sender = null;
    // Currently simple unique identifier string.
    private String sessionId;
    private ExecutorService executor;

    public EventReporterSession(
    		ExecutorService pool,
            RequestSender sender, 
            Iterable<PayloadDecorator> decorators, 
            long userId, 
            String plusId,
            String clientId) throws IEventReporter.EventReportException { 
    	this.decorators.add(new LoginPayload(userId, plusId));
        this.init(pool, sender, decorators, clientId);
    }

    public EventReporterSession(
    		ExecutorService pool,
            RequestSender sender, 
            Iterable<PayloadDecorator> decorators, 
            String clientId) throws IEventReporter.EventReportException {
        this.init(pool, sender, decorators, clientId);
    }
    
    /**
     * Both constructors funnel into this method. The start event is queued only after all
     * decorators are installed, so it already carries the session id.
     */
    private void init(
    		ExecutorService pool,
            RequestSender sender, 
            Iterable<PayloadDecorator> decorators,
            String clientId) throws IEventReporter.EventReportException {
    	this.executor = pool;
        this.sender = sender;
        
        for (PayloadDecorator pd : decorators) {
        	this.decorators.add(pd);
        }
        
        SessionIdGenerator generator = new SessionIdGenerator(clientId);
        this.decorators.add(generator);
        this.sessionId = generator.getSessionId();
        this.report(new SessionStartEvent()); // start up event
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Scans the decorators for an existing LoginPayload and refuses a second login. The new one is
     * appended after the session id generator and applies to every payload decorated after it is
     * added.
     */
    public final void login(long userId, String plusId) throws IEventReporterSession.AlreadyLoggedInException {
    	LoginPayload f = null;
    	for (PayloadDecorator d : this.decorators) {
    		if (d instanceof LoginPayload) {
    			f = (LoginPayload)d;
    			break;
    		}
    	}
    	
    	// user already logged in
    	if (f != null) {
    		throw new IEventReporterSession.AlreadyLoggedInException("User already logged in");
    	}
    	
    	// install new decorator to 'login' user
    	synchronized (this.decorators) {
    		this.decorators.add(new LoginPayload(userId, plusId));
    	}
    }
    
	public final void reset() {
	}

	/**
	 * Only deferred sessions are logged out, by rebuilding the session they wrap.
	 */
	public final void logout() {
	}

	public final void setUserId(String userId) {
	}
		
    @Override
    public final void report(final IAnalyticsEvent event) throws IEventReporter.EventReportException {
    	// Converts the event through its JSON annotations; conversion errors reach the caller,
    	// while errors during sending do not.
    	try {
	        JSONObject payload = new JSONBuilder().toJSONObject(event);
	        this.dispatch(payload);
    	} catch (JSONBuilder.JSONConversionException je) {
    		throw new IEventReporter.EventReportException("Error constructing event request", je);
    	}
    }
    
    /**
     * Accepts a raw JSON object string; invalid JSON is reported as an EventReportException.
     */
    public final void reportJson(final String content) throws IEventReporter.EventReportException {
    	try {
	    	JSONObject payload = new JSONObject(content);
	    	this.dispatch(payload);
    	} catch (JSONException je) {
    		throw new IEventReporter.EventReportException("Error constructing event request", je);
    	}
    	
    }
	
	/**
	 * Decoration and sending run on the executor, and each decorator mutates the base payload in
	 * place. Exceptions on that thread are only logged.
	 */
	private void dispatch(final JSONObject basePayload) throws IEventReporter.EventReportException {
		// handle sending from background thread
    	this.executor.submit(new Runnable() {
            public final void run() {
            	String toSend = "";
            	try {
            		// Holding the list lock keeps login from adding a decorator during this
            		// iteration.
            		synchronized (decorators) {
            			for (PayloadDecorator d : decorators) {
            				d.fillPayload(basePayload);
            			}
            		}
            	
            		toSend = basePayload.toString();
            	} catch (Exception e) {
            		Logger.info("EventReporterSession", "Exception sending event:", e);
            	}
            	            	
            	try {
            		sender.send(toSend, new ResponseHandler() {
            		});
            	} catch(Exception e) {
            		Logger.info("EventReporterSession", "Exception sending event:", e);
            	}
            }
        });
    }
		    
	/**
	 * Holds the session lock while it queues the end event, then blocks on the close task's
	 * future; an exception from get propagates to the caller.
	 */
	public final void close() throws Exception {
	    // The end event is queued on the executor, so the sender is closed on the executor after it,
	    // and close waits for that.
	    synchronized (this) {
	    	// Mark the end of the session
	    	this.report(new SessionEndEvent());
	    	this.executor.submit(new Runnable() {
	    		public final void run() {
	    			try {
	    				sender.close();
	    			} catch (Exception e) {
	    				Logger.info("EventReporterSession", "Exception closing sender:", e);
	    			}
	    		}
	    	}).get();
	    }
	}

	public final boolean isOpen() {
	    return this.sender.isOpen();
	}
}
