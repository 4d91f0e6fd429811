package com.qualelia.ebds.api.util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A one-shot countdown: start() (re)starts it, stop() cancels it, and when the time runs out every
 * observer's timeoutOccured is called on the timer's own thread.
 */
public class CustomTimer {

    private final int _timeoutMs;
    private final List<Timeoutable> _observers = new CopyOnWriteArrayList<Timeoutable>();
    private final Timer _timer = new Timer("CustomTimer", true);
    private TimerTask _task;

    public CustomTimer(int timeoutMs) {
        _timeoutMs = timeoutMs;
    }

    public void addTimeoutObserver(Timeoutable observer) {
        _observers.add(observer);
    }

    public synchronized void start() {
        stop();
        _task = new TimerTask() {
            @Override
            public void run() {
                for (Timeoutable observer : _observers) {
                    observer.timeoutOccured(CustomTimer.this);
                }
            }
        };
        _timer.schedule(_task, _timeoutMs);
    }

    public synchronized void stop() {
        if (_task != null) {
            _task.cancel();
            _task = null;
        }
    }
}
