/*
 * Runs PageVisitor against fixture pages from examples/site, served by a local HTTP server on a
 * free port. The tests cover four areas: extracting <li> items, date filtering through a
 * databaseController, keyword scoring on threads, and counting output lines.
 */
package com.DorteTix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PageVisitorTest {

    static HttpServer server;
    static String site;

    // serves examples/site on 127.0.0.1
    @BeforeClass
    public static void serve() throws Exception {
	// Port 0 lets the system choose a free port; site is then built from the port actually bound.
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/", exchange -> {
	    File f = new File("examples/site", exchange.getRequestURI().getPath());
	    byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
	    // A missing path gets 404, and an empty body is sent with length -1, which tells
	    // HttpServer that no body follows.
	    exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
	    exchange.getResponseBody().write(body);
	    exchange.close();
	});
	server.start();
	site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() {
	server.stop(0);
    }

    static Hashtable prefs() {
	Hashtable prefs = new Hashtable();
	prefs.put("OldLinkCutoff", Integer.valueOf(48));
	prefs.put("FilterOldLinks", Boolean.TRUE);
	prefs.put("MarkNewItems", Boolean.TRUE);
	prefs.put("NewLinkCutoff", Integer.valueOf(12));
	prefs.put("recursiveKeywordFilter", Boolean.FALSE);
	prefs.put("nonRecursiveKeywordFilter", Boolean.FALSE);
	prefs.put("MaxLinesinItem", Integer.valueOf(5));
	prefs.put("MaxCharsinItem", Integer.valueOf(500));
	return prefs;
    }

    /**
     * The page fetched is urlString; the items are read only after waitTillDone returns.
     */
    static PageVisitor extract(String urlString) {
	PageVisitor v = new PageVisitor(site + "index.html");
	v.setPrefs(prefs());
	v.setURLString(urlString);
	v.setNewsBeginString("<li>");
	v.setNewsEndString("</li>");
	v.setParsedNewsItems(new Vector());
	v.start();
	v.waitTillDone();
	return v;
    }

    String linux() {
	return "<a href=\"" + site + "linux.html\">Linux kernel released</a>";
    }

    String garden() {
	// The garden item links the same page twice, so one item can carry a repeated link.
	return "<a href=\"" + site + "garden.html\">Spring in the garden</a> (<a href=\"" + site + "garden.html\">more</a>)";
    }

    /**
     * The overridden getTime makes an entry look first seen the given number of hours ago; for
     * example, 50 gives now minus 180,000,000 ms.
     */
    PageData aged(final int hours) {
	return new PageData() {
	    public long getTime() {
		return new Date().getTime() - hours * 3600000L;
	    }
	};
    }

    @Test(timeout = 10000)
    public void extractsItemsWithAbsoluteLinksAndDropsTheRest() {
	Vector items = extract(site + "index.html").getParsedNewsItems();
	assertEquals(2, items.size());
	assertEquals(garden(), items.elementAt(0));
	assertEquals(linux(), items.elementAt(1));

	// a base URL with no path after the host
	assertEquals(items, extract(site.substring(0, site.length() - 1)).getParsedNewsItems());
    }

    @Test
    public void marksNewLinksThenDropsOldOnes() {
	databaseController db = new databaseController();
	PageVisitor first = extract(site + "index.html");
	first.setDataBaseController(db);
	first.filterItemsbyDate();
	// On the first pass the database is empty, so both items get newLabel appended.
	assertEquals(garden() + PageVisitor.newLabel, first.getParsedNewsItem(0));
	assertEquals(linux() + PageVisitor.newLabel, first.getParsedNewsItem(1));

	// garden.html, linked twice in its item, was first seen 50 hours ago, linux.html 2 hours ago
	Hashtable database = db.loadDatabase();
	// Date entries are keyed by the whole href="..." text.
	database.put("href=\"" + site + "garden.html\"", aged(50));
	database.put("href=\"" + site + "linux.html\"", aged(2));
	PageVisitor second = extract(site + "index.html");
	second.filterItemsbyDate();
	// Garden at 50 hours passes the 48-hour old cutoff and is dropped; linux at 2 hours is within
	// the 12-hour new cutoff and stays marked.
	assertEquals(1, second.getParsedNewsItems().size());
	assertEquals(linux() + PageVisitor.newLabel, second.getParsedNewsItem(0));
	// marking it NEW again keeps the time it was first seen
	PageData linux = (PageData) database.get("href=\"" + site + "linux.html\"");
	// Integer division by 3,600,000 ms per hour gives 2 only if the aged(2) entry was kept rather
	// than replaced by a fresh PageData, which would give 0.
	assertEquals(2, (new Date().getTime() - linux.getTime()) / 3600000);
    }

    @Test
    public void scoresLinkedPagesAgainstKeywordRules() throws Exception {
	databaseController db = new databaseController();
	Vector items = extract(site + "index.html").getParsedNewsItems();
	items.addElement("<a href=\"httpx://nowhere/a.html\">x</a>");
	ThreadGroup group = new ThreadGroup("keywords");
	PageVisitor[] threads = new PageVisitor[items.size()];
	for (int i = 0; i < threads.length; i++) {
	    threads[i] = new PageVisitor((String) items.elementAt(i), "keywords " + i, group, true);
	    threads[i].setDataBaseController(db);
	    threads[i].setEvaluateKeywords(true);
	    threads[i].setKeyWords(new String[] {"linux", "AND", "kernel", "OR", "", "tech", "2"});
	    // Both targets, tech and any, are scored afterwards, so a second call adds a rule instead
	    // of replacing the first.
	    threads[i].setKeyWords(new String[] {"tulips", "OR", "kernel", "AND", "", "any", "1"});
	    threads[i].start();
	}
	for (int i = 0; i < threads.length; i++)
	    threads[i].join();

	Hashtable database = db.loadDatabase();
	// Keyword entries are keyed by the bare URL, unlike the date entries.
	PageData linux = (PageData) database.get(site + "linux.html");
	PageData garden = (PageData) database.get(site + "garden.html");
	assertEquals(6, linux.getKeyword("tech"));
	assertEquals(3, linux.getKeyword("any"));
	assertEquals(0, garden.getKeyword("tech"));
	assertEquals(1, garden.getKeyword("any"));
	assertTrue(database.containsKey("httpx://nowhere/a.html"));
	// There are three entries, linux, garden and nowhere; the two garden links share one entry.
	assertEquals(3, database.size());
    }

    @Test
    public void countsOutputLinesOfTagsInsideTheItemOnly() {
	PageVisitor v = new PageVisitor(site);
	// <P> and <HR> between text add two lines, while <BR>, <li> and </UL> add one. Leading tags
	// add nothing, and a trailing <HR> adds one, as in "a<HR>" giving 2.
	assertEquals(1, v.numberOfOutputLines("<UL>a</UL>"));
	assertEquals(1, v.numberOfOutputLines("<UL>a<BR>"));
	assertEquals(2, v.numberOfOutputLines("a</UL>b"));
	assertEquals(2, v.numberOfOutputLines("a<li>b"));
	assertEquals(3, v.numberOfOutputLines("a<P>b"));
	assertEquals(1, v.numberOfOutputLines("<P>a<P>"));
	assertEquals(3, v.numberOfOutputLines("a<HR>b"));
	assertEquals(2, v.numberOfOutputLines("a<HR>"));
    }
}
