package com.DorteTix.net;

/* caps how many keyword threads of PageVisitor work at once:
   getTicket() blocks while max tickets are out. */
public class CrowdController {

    int max;
    int out = 0;
    int nextTicket = 0;

    public CrowdController(int max) {
	this.max = max;
    }

    public synchronized int getTicket() {

	// The loop rechecks after each wake, because notifyAll wakes every waiter but only one may
	// take a freed slot. Interrupts are swallowed, so the caller keeps waiting.
	while (out >= max) {
	    try {
		this.wait();
	    }
	    catch (InterruptedException e) {
	    }
	}
	out++;
	return nextTicket++;
    }

    public synchronized void returnTicket(int ticket) {
	out--;
	notifyAll();
    }
}
