package com.DorteTix.net;

import java.util.Hashtable;

/* holds the one table of PageData that the visitors of a run share,
   keyed by link: first-seen times and keyword scores. */
public class databaseController {

    Hashtable database = new Hashtable();

    /**
     * This returns the table itself, so a put by any visitor is seen by all that share this
     * controller.
     */
    public Hashtable loadDatabase() {
	return database;
    }
}
