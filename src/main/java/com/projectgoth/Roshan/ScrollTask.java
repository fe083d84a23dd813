/*
 * Runs on the thread of whatever Timer schedules it, and shares state in two places:
 * MessageQueue's public textScroll and overflow, which it resets after the pause, and its own
 * running flag, which cancel may clear from another thread. The first refresh and full repaint
 * happen on every run; only a greedy task keeps going after them.
 */
package com.projectgoth.Roshan;

import java.util.TimerTask;

import unnamed.MessageQueue;

/**
 * The marquee of the selected contact, started by MessageQueue.startScroll once the selection
 * has settled. It first lays the list out again with the contact at its two-line height, so a
 * last visible contact is not cut off at the bottom, and repaints it. A greedy task then
 * asks for the scroll line every STEP ms; each paint of it moves the text 3 pixels left until
 * MessageQueue.overflow, and after PAUSE ms the text starts again from the left. Example: a
 * text 48 pixels too wide reaches its end after 16 steps. stopScroll ends the task.
 */
public final class ScrollTask extends TimerTask {
    private static final long STEP = 150;
    private static final long PAUSE = 1000;
    private MessageQueue queue;
    private MainCanvas app;
    private boolean greedy;
    private boolean running = true;

    public ScrollTask(MessageQueue queue, MainCanvas app, boolean greedy) {
        this.queue = queue;
        this.app = app;
        this.greedy = greedy;
    }

    public void run() {
        queue.refreshView();
        app.requestRepaint(MainCanvas.LIST);

        try {
            // A task made with greedy false stops after the first repaint.
            while (greedy && running) {
                Thread.sleep(STEP);

                if (queue.overflow) {
                    Thread.sleep(PAUSE);

                    queue.textScroll = 0;
                    queue.overflow = false;
                }

                // Checked again after the sleep, so no line is asked for once cancel has run.
                if (running) {
                    app.requestRepaint(MainCanvas.SCROLL_LINE);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Also ends the loop of a task that is already running.
     */
    public boolean cancel() {
        running = false;

        return super.cancel();
    }
}
