/*
 * Buffers event strings in memory and forwards them in batches to a wrapped RequestSender. A batch
 * goes out either when the buffer reaches 32768 characters or when a timer fires. The timer delay
 * starts at 1 second, doubles up to 60 seconds after each failed batch, and returns to 1 second
 * after a success. A batch the server does not answer with a true "success" field is saved to the
 * RequestStore; retryFailed runs before each send and on flush, and resends stored batches one at
 * a time. The buffer, the timer and the backoff delay are guarded by the instance lock.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.util.RequestStore;
import com.ralnevan.ww.android.network.util.StoredRequest;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchSender implements BatchingSender {
    /**
     * Underlying sender; its isOpen state also decides whether any new flush timer is created.
     */
    RequestSender sender;

    /**
     * Newline-separated events not yet handed to the sender; takeBuffered drains it.
     */
    StringBuilder pending = new StringBuilder();
    /**
     * True while a size-triggered batch is in flight. send sets it and that batch's handler clears
     * it; while it is set, neither send nor the timer task starts another batch.
     */
    AtomicBoolean sending = new AtomicBoolean(false);
    private RequestStore store;
    Timer timer = null;
    /**
     * Last backoff delay in milliseconds; 0 means the next nextBackoffDelay call starts over at
     * 1000.
     */
    long retryDelay = 0L;
    private ResponseHandler listener;

    public BatchSender (RequestSender baseSender, RequestStore dataStore) {
        this(baseSender, dataStore, (byte) 0);
    }

    /**
     * Schedules the first flush timer right away, so buffered events are sent after 1 second.
     */
    private BatchSender (RequestSender baseSender, RequestStore dataStore, byte flags) {
        this.sender = baseSender;
        this.store = dataStore;
        this.listener = null;
        this.rescheduleTimer(nextBackoffDelay());
    }
    
    /**
     * Stops the current Timer and its thread and clears the field, which is how
     * ensureTimerScheduled tells that no flush is pending.
     */
    final synchronized void cancelTimer() {
        if (this.timer != null) {
            Logger.debug("BatchSender", "ensureTimerCanceled: Timer canceled.");
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Ensures that there is always a timer scheduled
     */
    final synchronized void ensureTimerScheduled() {
        if (this.timer == null) {
            Logger.debug("BatchSender", "ensureTimerIsScheduled: no timer scheduled - reschedule.");
            this.rescheduleTimer(nextBackoffDelay());
        } else {
            Logger.debug("BatchSender", "ensureTimerIsScheduled:  timer scheduled - nop.");
        }
    }
    
    /**
     * Replaces any pending timer with a new Timer that runs one FlushTask after the given delay;
     * callers hold the instance lock. Once the wrapped sender reports closed, no timer is created,
     * so a batch that finishes after close does not restart flushing.
     */
    private void rescheduleTimer(final long milliseconds) {
        Logger.debug("BatchSender", "#### Enter _rescheduleTimer with a delay of[" + (milliseconds / 1000) + "] seconds.");
        this.cancelTimer();

        if (!this.sender.isOpen()) {
            // We are closing - don't schedule a new timer.
            Logger.debug("BatchSender", "_rescheduleTimer: Sender is closing. Don't reschedule anymore.");
            return;
        }

        Logger.debug("BatchSender", "#### Rescheduling with a delay of[" + (milliseconds / 1000) + "] seconds.");
        this.timer = new Timer();

        // Sends the buffered events when the timer fires.
        final class FlushTask extends TimerTask {
            private BatchSender owner = null;

            FlushTask(BatchSender owner) {
                this.owner = owner;
            }

            @Override
            public final void run() {
                // Runs on the Timer thread, so it takes the sender's lock before it touches the
                // buffer. Cancelling first marks this timer as used up; with an empty buffer, no
                // new timer is set until the next send.
                synchronized (owner) {
                    owner.cancelTimer();
                    Logger.debug("BatchSender", "#### Sending:" + owner.pending);
                    if (owner.pending.length() > 0) {
                        if (!owner.sending.get()) {
                            // Timer batches are persisted if they fail; the handler passed here
                            // does not touch the sending flag.
                            owner.sendBatch(BatchSender.this.takeBuffered(), true, new ResponseHandler() {
                            });
                        } else {
                            Logger.info("BatchSender", "#### Can't send events, because we are sending. Try again later.");
                            // A size-triggered batch is in flight, so the events stay buffered and
                            // another timer is set with the next, longer backoff delay.
                            owner.ensureTimerScheduled();
                        }
                    }
                }
            }
        }

        this.timer.schedule(
                new FlushTask(this),
                milliseconds);
    }

    /**
     * Advances and returns the backoff delay: 1000, 2000, 4000, 8000, 16000, 32000, then 64000 is
     * capped to 60000, where it stays until a success resets retryDelay to 0.
     */
    private long nextBackoffDelay() {
        if (this.retryDelay == 0L) {
            this.retryDelay = 1000L;
        } else {
            this.retryDelay *= 2;
            if (this.retryDelay > 60000L) {
                this.retryDelay = 60000L;
            }
        }

        return this.retryDelay;
    }

    /**
     * Pending events go out as one last batch, which is persisted if it fails. The timer is then
     * cancelled and the wrapped sender closed, after which rescheduleTimer no longer creates
     * timers.
     */
    public final synchronized void close() throws Exception {
        // Flush everything in the memory queue to underlying sender before closing the sender.
        // Don't retry separately to reduce complexity - if it fails, it will be retried next time.
        if (this.pending.length() > 0) {
            final String toSendCopy = this.takeBuffered();

            this.sendBatch(toSendCopy, true, new ResponseHandler() {
            });
        }

        Logger.debug("BatchSender", "startClosing: Sender is closing. Don't reschedule anymore.");
        this.cancelTimer();
        this.sender.close();
    }

    public final boolean isOpen() {
        return this.sender.isOpen();
    }

    /**
     * Each event is appended with a CRLF separator. Example: with 32760 characters buffered, a
     * 10-character event plus CRLF gives 32772. That reaches the limit, so the whole buffer is
     * sent at once, and the sending flag blocks another size-triggered or timed batch until a
     * handler clears it.
     */
    public final synchronized void send(final String data, final ResponseHandler callback) throws Exception {
        // Prior to sending something new, first check for failed requests.
        this.retryFailed(null);

        this.pending.append(data).append("\r\n");
        if (this.pending.length() >= 32768 && !this.sending.get()) {
            Logger.debug("BatchSender", "Sending batch because we reach max size.");
            this.sending.set(true);
            this.sendBatch(this.takeBuffered(), true, new ResponseHandler() {
                public final void onSuccess(String responseContent) {
                    sending.set(false);
                }

                public final void onFinish() {
                    sending.set(false);
                }

                public final void onFailure(Throwable error, String content) {
                    sending.set(false);
                }
            });

        } else {
            // Below the size limit, or while a batch is in flight, the events wait for the timer,
            // which is created here if the last one has already fired.
            this.ensureTimerScheduled();
        }
    }

    /**
     * When persist is true, a failed batch is saved to the store so retryFailed can resend it
     * later. Exceptions from the sender are logged and reported through the callback's onFailure.
     */
    final void sendBatch(final String data, final boolean persist, final ResponseHandler callback) {
    	try {
    		Logger.debug("BatchSender", "sendRequests:" + data);

    		// The wrapping handler logs the outcome and updates the backoff and the store. It then
    		// forwards to callback, and to listener when one is set.
    		this.sender.send(data, new ResponseHandler() {
                public final void onStart() {
                    Logger.info("BatchSender", "Start sendRequests...");
                }

                public final void onSuccess(String responseContent) {
                    Logger.info("BatchSender", responseContent);

                    if (listener != null) {
                        listener.onSuccess(responseContent);
                    }

                    com.ralnevan.global.android.lang.Error failure = new com.ralnevan.global.android.lang.Error(ErrorMap.BAD_REQUEST);
                    try {
                        boolean success = false;
                        // A null body leaves success false and the failure as BAD_REQUEST; a body
                        // that parses but lacks a true success field fails the same way.
                        if (responseContent != null) {
                            JSONObject json = new JSONObject(responseContent);
                            success = json.optBoolean("success", false);
                        }

                        if (success) {
                            callback.onSuccess(responseContent);

                            // Resetting the delay to 0 before calling nextBackoffDelay makes the
                            // next timer fire after 1 second.
                            synchronized (BatchSender.this) {
                                // Success - reset the backoff time.
                                retryDelay = 0L;
                                rescheduleTimer(nextBackoffDelay());
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        Logger.info("BatchSender", "JSON result cannot be parsed", e);
                        // After a parse error, the code still continues to the failure path, which
                        // reports this error to the callback.
                        failure = new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                    }

                    // Go to failure handler.
                    Logger.error("BatchSender", "Analytics server did not signal successful reporting. "
                            + "Request:" + data + " Response: " + responseContent);

                    synchronized (BatchSender.this) {
                        // Each unsuccessful response lengthens the delay before the next timer
                        // fires.
                        rescheduleTimer(nextBackoffDelay());
                    }

                    if (persist) {
                        store.saveRequest("analytics", data);
                    }

                    callback.onFailure(failure, responseContent);
                }

                public final void onFailure(Throwable error, String content) {
                    StringBuilder message = new StringBuilder()
                            .append("Could not send event. Error response content: ")
                            .append(data.substring(0, Math.min(data.length(), 128)));

                    Logger.info("BatchSender", message.toString(), error);

                    if (persist) {
                        store.saveRequest("analytics", data);
                    }

                    synchronized (BatchSender.this) {
                        rescheduleTimer(nextBackoffDelay());
                    }

                    callback.onFailure(error, content);

                    if (listener != null) {
                        listener.onFailure(error, content);
                    }
                }

                public final void onError(Throwable throwable, String responseContent) {
                    // Errors take the same path as failures: persist, back off and notify.
                    onFailure(throwable, responseContent);
                }

                public final void onFinish() {
                    Logger.debug("BatchSender", "OnFinish");
                    callback.onFinish();

                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            });
    	} catch (Exception e) {
    		Logger.info("BatchSender", "Exception occurred when sending request", e);
    		callback.onFailure(e, null);
    	}
    }

    /**
     * Only stored failed requests are resent here; the in-memory buffer is left for the timer or
     * for send.
     */
    public final void flush() {
        // Prior to checking anything, first check for failed requests.
        this.retryFailed(null);
    }

    /**
     * Retries sending failed requests.
     */
    public final void retryFailed(final ResponseHandler callback) {
        // The store's read lock is held from here until the resend completes. Every path releases
        // it: when nothing is stored, in the resend handler's success or failure, or in the catch
        // below. If the lock cannot be taken, the call returns at once.
        if (!this.store.acquireReadLock()) {
            Logger.debug("BatchSender", "retryFailedRequests failed to aquire read lock");
            return;
        }

        try {
            final StoredRequest failed = this.store.nextFailedRequest();
            // The callbacks' onFinish runs only here, once the store has nothing left, so the
            // caller learns that the whole retry chain has drained; a failed resend stops the
            // chain without calling onFinish.
            if (failed == null) {
                Logger.info("BatchSender", "No requests to resend");
                this.store.releaseReadLock();

                try {
                    if (this.listener != null) {
                        this.listener.onFinish();
                    }
                    if (callback != null) {
                        callback.onFinish();
                    }
                } catch (Throwable t) {
                    // Catch ignore (test listener will throw assertion errors)
                    Logger.info("BatchSender", "exception in test response handler onFinish ignored! ", t);
                }
                return;
            }

            Logger.info("BatchSender", "Retry sending failed requests.");
            // persist is false because the request is already stored. On failure it stays in the
            // store for a later retry; on success it is deleted by id.
            this.sendBatch(failed.getBody(), false, new ResponseHandler() {
                public final void onSuccess(String m) {
                    Logger.info("BatchSender", "Successfully sent previously failed request [" + m + "]");

                    try {
                        // Delete the request from the DB store.
                        store.deleteRequest(failed.getId());
                    } catch (Exception e) {
                        Logger.info("BatchSender", "Error deleting request from DB", e);
                    } finally {
                        store.releaseReadLock();
                    }

                    // Continue to retry the other failed request
                    retryFailed(callback);
                }

                public final void onFailure(Throwable t, String m) {
                    Logger.error("BatchSender", "Failed to send previously failed request [" + t.getMessage() + "] - Content: [" + m + "]");

                    // Give up. Ends the recursion.
                    store.releaseReadLock();
                }

                public final void onFinish() {
                }
            });
            
        } catch (Throwable t) {
        	// Releases the lock if reading the store or starting the send throws, then rethrows
        	// the error unchecked.
        	this.store.releaseReadLock();
            throw new RuntimeException(t);
        }
    }

    /**
     * Get and clear the buffer.
     * @return The old contents of the buffer.
     */
    private synchronized String takeBuffered() {
        // Called with the lock held, so no event can be appended between the copy and the reset.
        String old = this.pending.toString();
        this.pending.setLength(0);

        return old;
    }
}
