package com.qualelia.ebds.api.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

public class AcceptorEventSource {
	/**
	 * A single worker thread delivers events one at a time in the order they were fired, so a slow
	 * listener delays every later event. It is a daemon thread, so it does not keep the JVM running.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	});
	private EventListenerList listenerList = new EventListenerList();

	public AcceptorEventSource(){}
	
	public void addAcceptorEventListener(AcceptorEventListener listener) {
		listenerList.add(AcceptorEventListener.class, listener);
	}

	public void removeAcceptorEventListener(AcceptorEventListener listener) {
		listenerList.remove(AcceptorEventListener.class, listener);
	}

	// listeners are notified asynchronously on a single worker thread
	public void fireAcceptorEvent(final AcceptorEvent evt) {
		_executor.execute(new Runnable() {
			public void run() {
				// The listener list is read when the task runs, so a listener added after firing
				// but before delivery still receives the event.
				Object[] listeners = listenerList.getListenerList();
				// The array holds pairs of listener class and listener, so the index steps by two.
				for (int i = 0; i < listeners.length; i += 2) {
					if (listeners[i] == AcceptorEventListener.class) {
						((AcceptorEventListener) listeners[i + 1])
								.acceptorEventOccurred(evt);
					}
				}
			}
		});
	}
}
