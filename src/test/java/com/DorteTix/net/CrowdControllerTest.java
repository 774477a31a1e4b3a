/*
 * Checks that with a cap of one, a second getTicket blocks until the first ticket is returned.
 */
package com.DorteTix.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrowdControllerTest {

    @Test
    public void holdsATicketUntilOneIsReturned() throws Exception {
	CrowdController control = new CrowdController(1);
	int ticket = control.getTicket();
	Thread waiter = new Thread(() -> control.getTicket());
	waiter.start();
	// The thread is still alive after 300 ms, which shows it is blocked.
	waiter.join(300);
	assertTrue(waiter.isAlive());
	control.returnTicket(ticket);
	waiter.join(5000);
	assertFalse(waiter.isAlive());
    }
}
