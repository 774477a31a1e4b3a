package com.DorteTix.net;

import java.util.Date;
import java.util.Hashtable;

/* what the database knows of one link: when it was first seen, and the
   score of each keyword rule's target. */
public class PageData {

    /**
     * This is set once when the object is built, so it is the first-seen time of the link.
     */
    long time = new Date().getTime();
    Hashtable keywords = new Hashtable();

    public long getTime() {
	return time;
    }

    public void setKeyword(String target, int score) {
	keywords.put(target, new Integer(score));
    }

    public int getKeyword(String target) {
	Integer score = (Integer) keywords.get(target);
	// A target that was never scored reads as 0.
	return (score == null) ? 0 : score.intValue();
    }
}
