/*
 * Reads a page's news items lying between a begin and an end marker, then marks new ones and drops
 * old ones against a shared databaseController before printing them. With a fourth argument, it
 * fetches each item's linked page on its own thread and prints each link with the score of the
 * rule's target.
 */
import com.DorteTix.net.PageData;
import com.DorteTix.net.PageVisitor;
import com.DorteTix.net.databaseController;
import java.util.Hashtable;
import java.util.Vector;

/* java -cp target/classes examples/NewsPage.java <page-url> <begin> <end> [<rule>]
   <rule>: the seven fields of setKeyWords joined by commas, e.g. linux,AND,kernel,OR,,tech,2 */
public class NewsPage {

    public static void main(String[] args) throws Exception {

	Hashtable prefs = new Hashtable();
	prefs.put("OldLinkCutoff", Integer.valueOf(48));
	prefs.put("FilterOldLinks", Boolean.TRUE);
	prefs.put("MarkNewItems", Boolean.TRUE);
	prefs.put("NewLinkCutoff", Integer.valueOf(12));
	prefs.put("recursiveKeywordFilter", Boolean.FALSE);
	prefs.put("nonRecursiveKeywordFilter", Boolean.FALSE);
	prefs.put("MaxLinesinItem", Integer.valueOf(5));
	prefs.put("MaxCharsinItem", Integer.valueOf(500));
	databaseController db = new databaseController();

	// the page's news items
	PageVisitor visitor = new PageVisitor(args[0]);
	// Same preference values as the tests, where a link first seen 50 hours ago is dropped and one
	// seen 2 hours ago is marked NEW.
	visitor.setPrefs(prefs);
	visitor.setURLString(args[0]);
	visitor.setNewsBeginString(args[1]);
	visitor.setNewsEndString(args[2]);
	visitor.setParsedNewsItems(new Vector());
	visitor.start();
	// Items are read only after extraction has finished.
	visitor.waitTillDone();

	// mark new items, drop old ones
	visitor.setDataBaseController(db);
	// The database must be attached first, because filtering reads and records first-seen times in
	// it.
	visitor.filterItemsbyDate();
	visitor.printItems();

	if (args.length < 4)
	    return;

	// score each item's linked page against the rule
	String[] rule = args[3].split(",", -1);
	Vector items = visitor.getParsedNewsItems();
	ThreadGroup group = new ThreadGroup("keywords");
	PageVisitor[] threads = new PageVisitor[items.size()];
	// All threads start before any is joined, so the linked pages are fetched concurrently.
	for (int i = 0; i < threads.length; i++) {
	    threads[i] = new PageVisitor((String) items.elementAt(i), "keywords " + i, group, true);
	    threads[i].setEvaluateKeywords(true);
	    threads[i].setKeyWords(rule);
	    threads[i].start();
	}
	for (int i = 0; i < threads.length; i++)
	    threads[i].join();

	for (int i = 0; i < threads.length; i++) {
	    String link = PageVisitor.getFirstLink((String) items.elementAt(i));
	    PageData pd = (PageData) db.loadDatabase().get(link);
	    // rule[5] is the target the score is stored under; getKeyword gives 0 when no score was
	    // recorded.
	    System.out.println(new StringBuffer(link).append(" ").append(pd.getKeyword(rule[5])).toString());
	}
    }
}
