/*
 * Fetches one web page on its own thread and either cuts it into link-bearing news items or scores
 * it against keyword sets. When evaluateKeywords is false, run calls runAndStrip: getContents
 * reads the page into one string, getNewsItems slices out each span between the begin and end
 * markers into parsedNewsItems, and a fixed chain of filters then removes or rewrites those items;
 * waitTillDone blocks other threads until that chain finishes. When it is true, run takes a ticket
 * from a static CrowdController, loads the page, and matchKeywords writes a weighted score per
 * keyword set into the database loaded through the shared static databaseController, then returns
 * the ticket. filterItemsbyDate uses the same database to drop or label items by link age. Before
 * the strip path runs, callers must supply parsedNewsItems, the markers, URLString and the prefs.
 */
package com.DorteTix.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance handles one page address, and stillRunning, page and parsedNewsItems belong to
 * that instance, while threadControl and dbControl are static and shared by every instance.
 */
public class PageVisitor   extends Thread {

    /**
     * Stays null when the address could not be parsed as a URL.
     */
    URL pageToFetch;
    String pageAddress;
    BufferedReader dis;
    String page;
    /**
     * Cleared when run's work ends; waitTillDone keeps waiting while it is true.
     */
    boolean stillRunning = true;
    /**
     * Appended to an item's HTML by filterItemsbyDate to mark the item as new.
     */
    static String newLabel =
        "&nbsp;&nbsp;&nbsp;<FONT COLOR=\"#FF0000\"><BIG>NEW</BIG></FONT>";
    /**
     * True when the constructor target is an HTML fragment whose first http link is the page to
     * fetch, rather than a plain URL.
     */
    boolean rawLink;
    /**
     * Keeps the constructor target exactly as given, raw fragment or plain URL; matchKeywords
     * searches it as the third place a keyword can appear.
     */
    String Link;
    /**
     * Chooses run's path: false strips the page into items, true scores it against keyVec.
     */
    boolean evaluateKeywords = false;
    /**
     * Set only by the four-argument constructor and used in run's error message when finalize
     * fails.
     */
    String thisThreadsName;
    private final static int MAX_THREADS = 25;
    /**
     * Bounds how many keyword-scoring threads fetch at once; run takes a ticket before fetching
     * and hands it back afterwards.
     */
    static CrowdController threadControl = new CrowdController(MAX_THREADS);
    /**
     * Static, so setDataBaseController on any instance changes the controller used by every
     * instance; filterItemsbyDate and matchKeywords load their database through it.
     */
    static databaseController dbControl;

    public void setDataBaseController(databaseController c) {
	dbControl = c;
    }


    public databaseController getDataBaseController() {
	return dbControl;
    }
    
    public void setEvaluateKeywords(boolean yn) {
	evaluateKeywords = yn;
    }

    public boolean getEvaluateKeywords() {
	return evaluateKeywords;
    }

    /**
     * Holds whatever dbControl.loadDatabase returns; filterItemsbyDate keys it by href strings and
     * matchKeywords by page address, and the values are read as PageData.
     */
    private java.util.Hashtable database;

    /**
     * The markers are matched without regard to case by getNewsItems; messageString is a status
     * text updated at each stage of fetching and parsing.
     */
    protected String messageString, newsBeginString, newsEndString;
    /**
     * Not created here: setParsedNewsItems must supply the Vector before getNewsItems adds to it.
     * Every filter walks it from the last index down, so a removal never shifts an index still to
     * be visited.
     */
    protected java.util.Vector parsedNewsItems;
    /**
     * Base address that filterRelativeTag puts in front of relative hrefs.
     */
    protected String URLString;
    /**
     * Filled by setPrefs; the link cutoffs are hours, compared with link age in filterItemsbyDate.
     */
    int oldLinkCutoff;
    boolean filterOldLinks;
    boolean markNewItems;
    int newLinkCutoff;
    boolean recursiveKeywordFilter;
    boolean nonRecursiveKeywordFilter;
    /**
     * Limits used by filterRunawayItems; an item over either one is dropped.
     */
    int maxLinesinItem;
    int maxCharsinItem;

    /**
     * Each element is a String array added by setKeyWords; matchKeywords reads indexes 0, 2 and 4
     * as keywords, 1 and 3 as AND/OR operators, 5 as the target name and 6 as an integer weight.
     */
    protected java.util.Vector keyVec = new Vector();

    /**
     * Drops references to the fetched page, its reader and the link; run calls it directly once
     * the keyword path is done.
     */
    protected void finalize() throws java.lang.Throwable {
	database = null;
	page = null;
	dis = null;
	pageToFetch = null;
	Link = null;
	super.finalize();
    }


    /**
     * Treats target as a plain URL. A malformed target leaves pageToFetch null, so a later
     * getContents catches the NullPointerException and the page becomes an empty string.
     */
    public PageVisitor(String target) {

	this.setPriority(NORM_PRIORITY);
	this.pageAddress = target;
	this.setmessageString(new StringBuffer("Contacting: ").append(pageAddress).toString());

	try {
	    pageToFetch = new URL(target);
	} catch (MalformedURLException e) {
	    System.err.println(" is bad URL.");
	}
    }

    /**
     * In raw mode the target is markup, the fetched address comes from getFirstLink and the thread
     * runs at normal priority; plain targets run at minimum priority. Either way Link keeps the
     * unmodified target.
     */
    public PageVisitor(String target, String name, ThreadGroup grp, boolean raw) {

	super(grp, name);
	thisThreadsName = name;

	rawLink = raw;
	Link = target;
	if (!raw) {
	    this.setPriority(MIN_PRIORITY);
	    this.pageAddress = target;
	    this.setmessageString(new StringBuffer("Contacting: ").append(pageAddress).toString());

	    try {
		pageToFetch = new URL(target);
	    } catch (MalformedURLException e) {
		System.err.println(pageAddress + " is bad URL.");
	    }
	} else {
	    // 5 is the value of Thread.NORM_PRIORITY.
	    this.setPriority(5);
	    pageAddress = getFirstLink(target);
	    this.setmessageString(new StringBuffer("Contacting: ").append(pageAddress).toString());

	    try {
		pageToFetch = new URL(pageAddress);
	    } catch (MalformedURLException e) {
		System.err.println(pageAddress + " is bad URL.");
	    }
	}
    }

    public static String getFirstLink(String raw) {

	int i1 = raw.toUpperCase().indexOf("HTTP");

        int i2 = raw.indexOf("\"", i1 + 4);

        if (i2 == -1)
            i2 = raw.indexOf(">", i1 + 4);

        String l;

        try {
            l = raw.substring(i1, i2);
        }

        catch (Exception ex) {

            System.out.println(
                new StringBuffer("Exception while getting first link in ").append( raw).toString());

            System.out.println(new StringBuffer("Index of HTTP is: ").append( i1).toString());

            System.out.println(new StringBuffer("Index of \" is: ").append( raw.indexOf("\"", i1 + 4)).toString());

            System.out.println(new StringBuffer("Index of > is: ").append( raw.indexOf(">", i1 + 4)).toString());

            System.out.println(ex);

            System.out.println("_____________________________");

            l = "???";
        }

        return l;
    }

    /**
     * The strip path runs synchronously inside this thread; only the keyword path is bounded by
     * threadControl tickets.
     */
    public void run() {

	/* first we decide whether we have keywords or not.

	if we do not, just fetch the file and strip it of
	tags and such
	 */

	if (!evaluateKeywords) {

	    this.runAndStrip();
	}
	else {

	    /* we coordinate the number of active threads by this function.
	       we only allow MAX_THREADS.
	    */
	    int ticket = threadControl.getTicket();

	    // getContents handles its own I/O errors, but matchKeywords rethrows; catching here lets
	    // the ticket below still be returned.
	    try {
		this.getContents();
		this.matchKeywords();
	    }
	    catch (Exception e) {
		System.err.println(new StringBuffer("Thread ").append(getName()).append(" encountered an error: quitting now...").toString());
	    }


	    this.yield();
	    stillRunning = false;
	    // Reached whether or not scoring threw, so each ticket taken above is handed back.
	    threadControl.returnTicket(ticket);
	    try {
		finalize();
	    }
	    catch (Throwable e) {
		System.err.println(new StringBuffer("Exception caught while attempting to finalize thread ").append(thisThreadsName).toString());
	    }
	}
    }

    /**
     * Order matters: runaway and non-link items are dropped while the raw tags still exist, so the
     * size and line counts see them, and relative hrefs are made absolute before the first-link
     * duplicate check, so one link written two ways compares equal.
     */
    public synchronized void runAndStrip() {

        this.getContents();

        this.getNewsItems();

        this.filterRunawayItems();

        this.filterNonHTTP();

        this.filterRemoveLeadingWhiteSpace();

        this.filterStripFontTags();

        this.filterStripBoldTags();

        this.filterStripBreakTags();

        this.filterStripTableTags();

        this.filterStripListTags();

        this.filterStripParagraphTags();

        this.filterOutImages();

        this.filterOutFTP();

        this.filterRelativeTags();

        this.filterRemoveDuplicateItems();

        this.filterRemoveDuplicateFirstLinkItems();

        this.filterRemoveJunkItems();

        this.filterSonicNetCrap();

        // Wakes threads blocked in waitTillDone; because this method is synchronized, they can
        // recheck stillRunning only after it returns, when it is already false.
        notifyAll();

        this.yield();

        stillRunning = false;
    }

    /**
     * Blocks on this object's monitor until runAndStrip clears stillRunning; an interrupt is
     * ignored and the loop checks again.
     */
    public synchronized void waitTillDone() {

        while (stillRunning) {
            try {
                System.out.println(
                    "Warning: method calling 'PageVisitor' is waiting because 'PageVisitor' is still running.");

                this.wait();
            }

            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Joins the lines without separators, so line breaks vanish and words split across lines run
     * together. On an I/O error the status message records it and whatever was read so far becomes
     * the page.
     */
    public String getContents() {

        StringBuffer sr = new StringBuffer();

        this.setmessageString(new StringBuffer("Loading:  ").append( pageToFetch).toString());

        String buf;

        try {
            dis = new BufferedReader(
                    new InputStreamReader(pageToFetch.openStream()));

            while ((buf = dis.readLine()) != null) {

                sr.append(buf);
            }
        } catch (IOException e) {
            this.setmessageString(new StringBuffer("IOException: ").append( e).toString());
        } catch (NullPointerException e) {
            this.setmessageString("Caught null pointer exception");
        } finally {
            try {
                // dis is null when openStream failed before the reader was built.
                if (dis != null)
                    dis.close();
            } catch (IOException e) {
            }
        }

        page = sr.toString();

        return page;
    }

    /**
     * Each item runs from a begin marker through the first end marker after it. Searches use
     * upper-cased copies, but substrings come from the original page, so case is kept. Example:
     * begin <LI and end </LI> on "<li>a</li><li>b</li>" give "<li>a</li>" (0 to 10) and
     * "<li>b</li>" (10 to 20).
     */
    public void getNewsItems() {

        this.setmessageString(new StringBuffer("Extracting items from  ").append( pageToFetch).toString());

        String ucpage = page.toUpperCase();

        String ucbegin = this.getNewsBeginString().toUpperCase();

        String ucend = this.getNewsEndString().toUpperCase();

        int i1 = ucpage.indexOf(ucbegin, 0);

        int i2 = 0;

        while (i1 != -1) {

            try {
                // With no end marker left, indexOf gives -1 and i2 drops to ucend.length() - 1,
                // which the i2 > i1 test below normally rejects.
                i2 = ucpage.indexOf(ucend, i1) + ucend.length();
            } catch (Exception ex) {
                System.out.println("caught error in line: i2 = ucpage.indexOf(ucend, i1) + ucend.length();");
                System.out.println(ex);
                System.out.println(new StringBuffer("page length ").append( ucpage.length()).append( " begin index ").append( i1).append( " end index ").append( i2).toString());
            }

            try {
                if (i2 > i1)
                    this.addparsedNewsItem(page.substring(i1, i2));
            } catch (Exception ex) {
                System.out.println("caught error in line: addparsedNewsItem(page.substring(i1,i2)); ");
                System.out.println(ex);
                System.out.println(new StringBuffer("page length ").append( ucpage.length()).append( " begin index ").append( i1).append( " end index ").append( i2).toString());
                System.out.println(new StringBuffer(page.substring(i1, i1 + 100)).append(" ... ").toString());

            }

            try {
                // Resumes just past the current begin marker, not past the item's end, so a begin
                // marker inside an item starts its own overlapping item.
                i1 = ucpage.indexOf(ucbegin, (i1 + ucbegin.length()));
            } catch (Exception ex) {
                System.out.println("caught error in line: i1 = ucpage.indexOf(ucbegin, i1 + ucbegin.length()); ");
                System.out.println(ex);
                System.out.println(new StringBuffer("page length ").append( ucpage.length()).append( " begin index ").append( i1).append( " end index ").append( i2).toString());
            }
        }
    }


    public void setmessageString(String s) {
        messageString = s;
    }

    public String getmessageString() {
        return messageString;
    }

    public void setNewsBeginString(String l) {
        newsBeginString = l;
    }

    public String getNewsBeginString() {
        return newsBeginString;
    }

    public void setNewsEndString(String l) {
        newsEndString = l;
    }

    public String getNewsEndString() {
        return newsEndString;
    }

    public void setParsedNewsItems(Vector l) {
        parsedNewsItems = l;
    }

    public Vector getParsedNewsItems() {
        return parsedNewsItems;
    }

    public String getParsedNewsItem(int index) {
        return (String) parsedNewsItems.elementAt(index);
    }

    /**
     * parsedNewsItems must already be set, or this throws NullPointerException.
     */
    public void addparsedNewsItem(String s) {
        parsedNewsItems.addElement(s);
    }

    /**
     * Drops items longer than maxCharsinItem characters or spanning more than maxLinesinItem lines
     * as estimated by numberOfOutputLines. With both limits left at zero, any nonempty item is
     * dropped.
     */
    public void filterRunawayItems() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            if (item.length() > maxCharsinItem
                || numberOfOutputLines(item) > maxLinesinItem) {

                parsedNewsItems.removeElementAt(i);

                System.out.println(new StringBuffer("runaway item ").append( item.length()).append( " ").append( numberOfOutputLines(item)).toString());
            }
        }
    }

    /**
     * Keeps an item only if, ignoring case, it contains .htm or href followed by =" ; the URL
     * scheme itself is not examined.
     */
    public void filterNonHTTP() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            if (item.toUpperCase().indexOf(".HTM", 0) == -1
                && item.toUpperCase().indexOf("HREF=\"", 0) == -1) {

                parsedNewsItems.removeElementAt(i);
            }
        }
    }

    /**
     * Only space characters are removed; tabs and other whitespace stay.
     */
    public void filterRemoveLeadingWhiteSpace() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            while (item.startsWith(" ")) //remove leading white space

            {
                item = item.substring(1);
            }

            parsedNewsItems.setElementAt(item, i);
        }
    }

    /**
     * Each call removes every tag from its prefix through the next >, in any case, keeping the
     * text between tags.
     */
    public void filterStripFontTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            item = stripAllOfIgnoreCase(item, "<FONT", ">");

            item = stripAllOfIgnoreCase(item, "</FONT", ">");

            parsedNewsItems.setElementAt(item, i);
        }
    }

    public void filterStripBreakTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            item = stripAllOfIgnoreCase(item, "<BR", ">");

            item = stripAllOfIgnoreCase(item, "</BR", ">");

            parsedNewsItems.setElementAt(item, i);
        }
    }

    /**
     * The <B prefix also matches tags such as <BODY, <BIG and <BLOCKQUOTE, and </B matches their
     * closing tags, so those are removed too.
     */
    public void filterStripBoldTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            item = stripAllOfIgnoreCase(item, "<B", ">");

            item = stripAllOfIgnoreCase(item, "</B", ">");

            parsedNewsItems.setElementAt(item, i);
        }
    }

    public void filterStripParagraphTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            // The <P prefix also matches tags such as <PRE, so those are removed as well.
            item = stripAllOfIgnoreCase(item, "<P", ">");

            item = stripAllOfIgnoreCase(item, "</P", ">");

            parsedNewsItems.setElementAt(item, i);
        }
    }

    public void filterStripListTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            // The <LI prefix also matches <LINK tags.
            item = stripAllOfIgnoreCase(item, "<LI", ">");

            item = stripAllOfIgnoreCase(item, "</LI", ">");

            parsedNewsItems.setElementAt(item, i);
        }
    }


    public void printItems() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            System.out.println(new StringBuffer("Now in printItems() item: ").append( item).toString());
        }
    }


    /**
     * Removes cell and row tags only; a <TABLE tag starts with neither prefix and stays.
     */
    public void filterStripTableTags() {

	for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

	    String item = (String) parsedNewsItems.elementAt(i);

	    item = stripAllOfIgnoreCase(item, "</TD", ">");

	    item = stripAllOfIgnoreCase(item, "<TD", ">");

	    item = stripAllOfIgnoreCase(item, "<TR", ">");

	    item = stripAllOfIgnoreCase(item, "</TR", ">");

	    parsedNewsItems.setElementAt(item, i);
	}
    }

    /**
     * Rewrites only items that contain at least one href whose value does not begin with http.
     */
    public void filterRelativeTags() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {
	    
            String item = (String) parsedNewsItems.elementAt(i);

            if ( this.containsRelativeTag( item ))
            {
		parsedNewsItems.setElementAt(filterRelativeTag(item), i);
	    }
	}
    }

    /**
     * Steps through each href=" from i3; when the next href=" and the next href="http sit at
     * different positions, the current href is relative. Example: in <a href="/x"> the first
     * search gives 3 and the http search -1, so this returns true. After the last href both give
     * -1, which compares equal and ends the loop.
     */
    public boolean containsRelativeTag(String item)
    {
        int i1 = item.toUpperCase().indexOf("HREF=\"");

        int i3 = 0;

        int i4 = 0;

        while (i1 != -1) {

            i1 = item.toUpperCase().indexOf("HREF=\"", i3);

            i4 = item.toUpperCase().indexOf("HREF=\"HTTP", i3);

            i3 = i1 + 6;

            if (i1 == i4) {
                // do nothing
            } else
		return true;
	}
	return false;
    }

    public String filterRelativeTag(String item) {

        String URLString = getURLString();

        // go through the tag and replace any relative references

        int i1 = item.toUpperCase().indexOf("HREF=\"");

        int i3 = 0;

        int i4 = 0;

        while (i1 != -1) {

            i1 = item.toUpperCase().indexOf("HREF=\"", i3);

            i4 = item.toUpperCase().indexOf("HREF=\"HTTP", i3);

            // i3 points just past the opening quote; the text from there is put back after the
            // prefix, and the next search starts at i3, so the inserted prefix is scanned but
            // contains no href.
            i3 = i1 + 6;

            if (i1 == i4) {
                // do nothing
            } else {
                // do handle this relative reference

                String rest = item.substring(i3, item.length());

                String prefix;

                if (rest.startsWith("/")) {
                    // starts with a / -- keep only scheme and host of the URL:
                    // search for a //
                    // then find the next / from there

                    int x = URLString.indexOf("/",
                            URLString.indexOf("//") + 2);

                    if (x == -1)
                        x = URLString.length();

                    prefix = URLString.substring(0, x);

                } else {
                    // does not start with a / -- find the last / of the URLString
                    // and use that.

                    int x = URLString.lastIndexOf("/");

                    if (x == URLString.indexOf("//") + 1)
                        x = URLString.length();

                    prefix = new StringBuffer(URLString.substring(0,x)).append("/").toString();
                }

                item = new StringBuffer(item.substring(0,
                            i3)).append(prefix).append(rest).toString();
            }
        }
	return item;
    }

    public void setURLString(String s) {
        URLString = s;
    }

    public String getURLString() {
        return URLString;
    }

    /**
     * Drops any item containing <IMG followed by a space, in any case.
     */
    public void filterOutImages() {

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            if (((String) parsedNewsItems.elementAt(i)).toUpperCase().indexOf("<IMG ",
                    0) != -1) {
                parsedNewsItems.removeElementAt(i);
            }
        }
    }

    public void filterSonicNetCrap() {

        // filter sonic net crap tags like
        // http://www.sonicnet.com/tag;head;sw?StoryId=46478   

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            String item = (String) parsedNewsItems.elementAt(i);

            if ((item.toUpperCase().indexOf("WWW.SONICNET.COM",
                        0) != -1)
                && (item.indexOf(";") != -1)
                && (item.indexOf("?") != -1)) {
                // Cuts each span from a ; through the next ?, and the -1 offset keeps the ?
                // itself. Example: /tag;head;sw?StoryId=1 becomes /tag?StoryId=1.
                item = stripAllOfwithOffset(item, ";", "?", -1);

                parsedNewsItems.setElementAt(item, i);
            }
        }
    }

    /**
     * Drops items that mention FTP/ or .BIN anywhere, in any case.
     */
    public void filterOutFTP() {

        String item;

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            item = ((String) parsedNewsItems.elementAt(i)).toUpperCase();

            if (item.indexOf("FTP/",
                    0) != -1
                || item.indexOf(".BIN",
                    0) != -1) {

                parsedNewsItems.removeElementAt(i);
            }
        }
    }

    /**
     * Estimates display lines: starts at 1, adds 2 per <P>, 1 per <LI>, <BR>, <UL> and </UL>, and
     * nothing for a tag at the very start or end of the string. Only exact tags count, so <P
     * class=x> adds nothing. Example: "a<BR>b<P>c" gives 1 + 1 + 2 = 4.
     */
    public int numberOfOutputLines(String input) {

        if ((input == "") || (input == null)) {
            return 0;
        }

        int lines = 1;

        String inputuc = input.toUpperCase(); // operate on uppercase string

        int inputlength = inputuc.length();

        int i1;

        // search for paragraph tags

        i1 = 0;

        while ((i1 = inputuc.indexOf("<P>", i1)) != -1) {

            if ((i1 == (inputlength - 3)) || (i1 == 0)) {
                // end or begin tag alone on line
                // do nothing
            } else
                lines += 2;

            i1 += 3;
        }

        // search for list item <LI>-related tags

        i1 = 0;

        while ((i1 = inputuc.indexOf("<LI>", i1)) != -1) {

            if ((i1 == (inputlength - 4)) || (i1 == 0)) {
                // end or begin tag alone on line
                // do nothing
            } else
                ++lines;

            i1 += 4;
        }

        // search for break tags

        i1 = 0;

        while ((i1 = inputuc.indexOf("<BR>", i1)) != -1) {

            if ((i1 == (inputlength - 4)) || (i1 == 0)) {
                // do nothing
            } else
                ++lines;

            i1 += 4;
        }

        // search for horizontal rule tags

        i1 = 0;

        while ((i1 = inputuc.indexOf("<HR>", i1)) != -1) {

            if ((i1 == (inputlength - 4)) || (i1 == 0)) {
                // do nothing
            } else
                ++lines;
            // Unlike the other tags, <HR> always adds this line, so one at the start or end counts
            // once and one in the middle counts twice.
            ++lines;

            i1 += 4;
        }

        // search for list tag

        i1 = 0;

        while ((i1 = inputuc.indexOf("<UL>", i1)) != -1) {

            if ((i1 == (inputlength - 4)) || (i1 == 0)) {
                // do nothing
            } else
                ++lines;

            i1 += 4;
        }

        // search for end list tag

        i1 = 0;

        while ((i1 = inputuc.indexOf("</UL>", i1)) != -1) {

            if ((i1 == (inputlength - 5)) || (i1 == 0)) {
                // do nothing
            } else
                ++lines;

            i1 += 5;
        }

        if (lines == 0) {
            ++lines;
        }

        return lines;
    }

    /**
     * Compares items after upper-casing, shrinking runs of spaces and removing everything between
     * < and >, so items that differ only in markup, case or spacing are duplicates. Walking from
     * the end keeps the copy with the highest index and removes earlier ones.
     */
    public void filterRemoveDuplicateItems() {

	Hashtable table = new Hashtable();

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {
	    
            String item = (String) parsedNewsItems.elementAt(i);

	    item = item.toUpperCase();

	    // get rid of double spaces
	    
            while (item.indexOf("  ") 
		   != -1) {
		
		// Each pass deletes one character of the first double space, so a run of n spaces shrinks
		// to a single space after n - 1 passes.
		int c = item.indexOf("  ");
		
		int length = item.length();
		
		if (c == 0) {
		    // if they are the first chars in the string
		    item = item.substring(1, length);
		} else {
		    // otherwise
		    item = new StringBuffer(item.substring(0,
                                    c)).append(item.substring(c + 1, length)).toString();
		}
	    }

	    // get rid of <> tags
	    
            while ((item.indexOf("<") != -1) && (item.indexOf(">", item.indexOf("<")) != -1)) {
                                               
                // Only a < with a later > is removed; an unmatched < stays in place and ends the
                // loop.
                int exlft = item.indexOf("<");

                int exrt = item.indexOf(">", exlft);

                int length = item.length();

                if (exlft == 0) {

                    item = item.substring(exrt + 1, length);
                }

                else {

                    item = new StringBuffer(item.substring(0,
                                exlft)).append(item.substring(exrt + 1, length)).toString();
                }
            }

            if (table.containsKey(item)) {

                parsedNewsItems.removeElementAt(i);
            }

            else {

                table.put(item, " ");
            }
        }
    }

    /**
     * Drops items that link to one fixed news site, tested before tags are removed so hrefs still
     * count, or whose visible text after the same normalization as filterRemoveDuplicateItems
     * equals one of a few fixed phrases.
     */
    public void filterRemoveJunkItems() {

	boolean junk;

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {
	    
	    junk = false;

            String item = (String) parsedNewsItems.elementAt(i);

	    item = item.toUpperCase();

	    // get rid of double spaces
	    
            while (item.indexOf("  ") != -1) {
                 
		int c = item.indexOf("  ");
		
		int length = item.length();
		
		if (c == 0) {
		    // if they are the first chars in the string
		    item = item.substring(1, length);
		} else {
		    // otherwise
		    item = new StringBuffer(item.substring(0,
                                    c)).append(item.substring(c + 1, length)).toString();
		}
            }

             // filter out www.nytimes links

            if (item.indexOf("HTTP://WWW.NYTIMES.COM") != -1)
                junk = true;


	    // get rid of <> tags
	    
            while ((item.indexOf("<") != -1) && (item.indexOf(">", item.indexOf("<")) != -1)) {
                                               
                int exlft = item.indexOf("<");

                int exrt = item.indexOf(">", exlft);

                int length = item.length();

                if (exlft == 0) {

                    item = item.substring(exrt + 1, length);
                }

                else {

                    item = new StringBuffer(item.substring(0,
                                exlft)).append(item.substring(exrt + 1, length)).toString();
                }
            }

	    // filter out any phrases that look like "HERE"

            if (item.equals("HERE"))
                junk = true;

            if (item.equals("CLICKHERE"))
                junk = true;

            if (item.equals("DAILYCAPSULE"))
                junk = true;

            if (item.equals("\"QUICKLINKS\""))
                junk = true;

            // The phrase tests need the whole remaining text to match exactly, so a phrase inside
            // longer text does not make an item junk.
            if (junk)
                parsedNewsItems.removeElementAt(i);
        }
    }

    /**
     * Keys each normalized item on its first <A ... > tag, so items whose first anchor tags are
     * identical count as duplicates even when their text differs; the copy with the highest index
     * is kept.
     */
    public void filterRemoveDuplicateFirstLinkItems() {

	Hashtable table = new Hashtable();

	String item;
	int lft_anchor;
	int rt_anchor;

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {
	    
            item = ((String) parsedNewsItems.elementAt(i)).toUpperCase();

	    // get rid of any double spaces -- kind of redundant but there.

            while (item.indexOf("  ") != -1) {
                 
		int c = item.indexOf("  ");
		
		int length = item.length();
		
		if (c == 0) {
		    // if they are the first chars in the string
		    item = item.substring(1, length);
		} else {
		    // otherwise
		    item = new StringBuffer(item.substring(0,
                                    c)).append(item.substring(c + 1, length)).toString();
		}
            }

	    lft_anchor  = item.indexOf("<A");

	    rt_anchor  = item.indexOf(">",lft_anchor);

	    // With no <A, lft_anchor is -1 and substring throws; the exception is logged and the whole
	    // normalized item serves as the key instead.
	    try
            {
		item = item.substring(lft_anchor,rt_anchor + 1);
	    }
	    catch (Exception e)
	    {
                System.out.println(new StringBuffer("PageVisitor:filterRemoveDuplicateFirstLinkItems():  while parsing ").append( lft_anchor).append( " ").append( rt_anchor).append( " ").append( item).toString());
	    }

	    try {

		// eliminate duplicates of the first link
		
		if (table.containsKey(item))
		    
		    parsedNewsItems.removeElementAt(i);
                
		else
		{
		    // The stored index is never read back; only whether the key is present matters.
		    table.put(item, new Integer(i));
		}
	    }
            
	    catch (Exception e)
	    {
		System.out.println(new StringBuffer("Caught exception: ").append( e).append( " Table=").append( table.toString()).toString());
		System.out.println(new StringBuffer("parsedNewsItems size is  ").append( parsedNewsItems.size()).append( "  trying to remove element ").append( i).toString());
	    }
        }
    }

    /**
     * Each key must be present with the right wrapper type: a missing key makes get return null
     * and the unboxing call throw NullPointerException, and a wrong type throws
     * ClassCastException.
     */
    public void setPrefs(java.util.Hashtable prefs) 
    {
	oldLinkCutoff = ((Integer)prefs.get ( "OldLinkCutoff")).intValue();
	filterOldLinks = ((Boolean)prefs.get ( "FilterOldLinks")).booleanValue();
	markNewItems = ((Boolean)prefs.get("MarkNewItems")).booleanValue();
	newLinkCutoff = ((Integer)prefs.get ( "NewLinkCutoff")).intValue();
	recursiveKeywordFilter = ((Boolean)prefs.get ( "recursiveKeywordFilter")).booleanValue();
	nonRecursiveKeywordFilter = ((Boolean)prefs.get ( "nonRecursiveKeywordFilter")).booleanValue();
	maxLinesinItem = ((Integer)prefs.get ( "MaxLinesinItem")).intValue();
	maxCharsinItem = ((Integer)prefs.get ( "MaxCharsinItem")).intValue();
    }

    /**
     * For each href in an item, the key is the text from href=" through its closing quote. A known
     * key older than oldLinkCutoff hours removes the item when filterOldLinks is set; a younger
     * one gets newLabel under the conditions below. An unknown key is stored with a new PageData
     * and labelled when markNewItems is set.
     */
    public void filterItemsbyDate() {

        String item;
        String URL;
        String ucitem;
        int i1;
        int i2;
        int i3;

        database = dbControl.loadDatabase();

        for (int i = parsedNewsItems.size() - 1; i >= 0; i--) {

            item = (String) parsedNewsItems.elementAt(i);

            // pick out the URLs in the item & record them in the database

            ucitem = item.toUpperCase();
            // Positions come from the upper-cased copy but text is cut from item, so keys keep
            // their original case.
            i1 = ucitem.indexOf("HREF=\"");                   // start of url
            while (i1 != -1) {
                i2 = i1 + 6;
                i3 = ucitem.indexOf("\"", i2);                // end of url
                try {
                    // Example: for href="a.html" the key is href="a.html", both quotes included.
                    // With no closing quote, i3 is -1, substring throws and the whole item becomes
                    // the key.
                    URL = item.substring(i1, i3 + 1);         // strip out url
                } catch (Exception e) {
                    System.out.println(e);
                    System.out.println(new StringBuffer("Linkend = ").append( i3).toString());
                    System.out.println(item);
                    URL = item;

                }

                if (database.containsKey(URL)) {

                    long timebetween = (new Date().getTime())
                        - ((PageData)database.get(URL)).getTime();
                    // 3600000 milliseconds per hour; integer division truncates, so 90 minutes
                    // counts as 1 hour.
                    long hoursbetween = (timebetween / 3600000);

                    // Only ages above the cutoff remove the item; an age equal to the cutoff is
                    // kept.
                    if (filterOldLinks && hoursbetween > oldLinkCutoff) {
                        try {
                            parsedNewsItems.removeElementAt(i);
                        } catch (Exception e) {
                            System.out.println(new StringBuffer("ERROR: index ").append( i).append( " is larger than the max array index of ").append( (parsedNewsItems.size() - 1)).toString());
                        }

                        System.out.println(new StringBuffer(URL).append(" is ").append( hoursbetween).append( " hours old.  This is older than the cutoff of ").append( oldLinkCutoff).append( " hours.").toString());

                        // Stops scanning this item's hrefs because the item is gone and index i
                        // now belongs to another item.
                        break;
                    }

                    // Items are marked NEW only when the new cutoff is below the old cutoff; the
                    // stored time stays that of the first sighting.
                    if (markNewItems && (hoursbetween < newLinkCutoff) 
                            && (newLinkCutoff < oldLinkCutoff)) {

                        System.out.println(new StringBuffer("Item: ").append( URL).append( " marked as NEW.  It is ").append( hoursbetween).append( " hours old. NewLinkCutoff=").append( newLinkCutoff).toString());

                        // Built from the local unlabelled copy, so several qualifying hrefs in one
                        // item still leave a single label.
                        parsedNewsItems.setElementAt( item + newLabel, i);
                    }
                }

                else {
                    // A first sighting gets the label whenever markNewItems is on, whatever
                    // newLinkCutoff is.
                    if (markNewItems) {
                        parsedNewsItems.setElementAt(item + newLabel,
                            i);
                    }
                    System.out.println(new StringBuffer("Item: ").append( URL).append( " is a new item.").toString());

                    database.put(URL, new PageData());
                }

                // get the next URL

                i1 = ucitem.indexOf("HREF=\"", i1 + 6);

            }
        }
    }


    /**
     * Calls accumulate; each added set is scored separately by matchKeywords.
     */
    public void setKeyWords(String[] arr) {
	keyVec.addElement(arr);
    }

    /**
     * Case-sensitive: removes each span from leading through the next tail, both included, and
     * keeps the text between spans. Example: stripAllOf("a<b>c<d>e", "<", ">") returns "ace". If a
     * leading has no tail after it, scanning stops and everything after the previous span is kept.
     */
    public String stripAllOf(String input, String leading, String tail) {

        int startseg1 = 0;
        int startseg2 = 0;
        StringBuffer x = new StringBuffer(input.length());

        while (input.indexOf(leading, startseg2) != -1) {

            startseg1 = startseg2;

            int lead = input.indexOf(leading, startseg1);

            if (input.indexOf(tail, lead) == -1)
                break;

            startseg2 = (input.indexOf(tail, lead) + tail.length());

            if (lead != 0)
                x.append(input.substring(startseg1, lead));
        }

        // Adds the text after the last removed span, or the whole input when nothing was removed,
        // since startseg2 is still 0.
        if (startseg2 < input.length())
            x.append(input.substring(startseg2, input.length()));

        return x.toString();
    }

    /**
     * Same as stripAllOf, but the resume point is moved by offset; a negative offset keeps that
     * many trailing characters of each tail, which is how filterSonicNetCrap keeps the ? with -1.
     */
    public String stripAllOfwithOffset(
        String input,
        String leading,
        String tail,
        int offset) {

        int startseg1 = 0;
        int startseg2 = 0;

        StringBuffer x = new StringBuffer(input.length());

        while (input.indexOf(leading, startseg2) != -1) {

            startseg1 = startseg2;

            int lead = input.indexOf(leading, startseg1);

            if (input.indexOf(tail, lead) == -1)
                break;

            startseg2 = (input.indexOf(tail, lead)
                + tail.length()
                + offset);

            if (lead != 0)
                x.append(input.substring(startseg1, lead));
        }

        if (startseg2 < input.length())
            x.append(input.substring(startseg2, input.length()));

        return x.toString();
    }

    /**
     * Finds leading and tail on upper-cased copies but copies text from the original input at
     * those positions, so the kept text keeps its case.
     */
    public String stripAllOfIgnoreCase(
        String input,
        String leading,
        String tail) {

        int startseg1 = 0;
        int startseg2 = 0;

        String uinput = input.toUpperCase();
        String uleading = leading.toUpperCase();
        String utail = tail.toUpperCase();

        StringBuffer output = new StringBuffer(input.length());

        while (uinput.indexOf(uleading, startseg2) != -1) {

            startseg1 = startseg2;

            int lead = uinput.indexOf(uleading, startseg1);

            // If a lead has no tail after it, the rest from the previous span end is kept as is.
            if (uinput.indexOf(utail, lead) == -1)
                break;

            startseg2 = (uinput.indexOf(utail, lead) + utail.length());

            if (lead != 0)
                output.append(input.substring(startseg1, lead));
        }

        if (startseg2 < uinput.length())
            output.append(input.substring(startseg2, input.length()));

        return output.toString();
    }

    /**
     * For each keyword set, counts how many of three places contain each keyword, the title, the
     * body text and Link, giving counts from 0 to 3. The counts are combined left to right by op1
     * and op2, AND taking the minimum and OR the maximum, and the result times the weight is
     * stored under target in the PageData for pageAddress. Example: counts 2, 1, 0 with AND then
     * OR and weight 5 give max(min(2, 1), 0) * 5 = 5.
     */
    public void matchKeywords() throws Exception {


	String[] keys;
	Enumeration keyEnum = keyVec.elements();

        int km = 0;
        int kn = 0;
        int ko = 0;

        PageData pd;
        String target;
        String mtarget;
        String ntarget;
        String otarget;
        String op1, op2;



        String line, ulink, utitle, iupage;
        int bi, li, tii, bii;

        /* 
           first, get rid of all <img> tags and <A> tags and such
        */

        iupage = stripAllOf(page.toUpperCase(), "<IMG", ">");

        // Removes images and whole anchor elements with their link text, so words inside links do
        // not count as body matches; both calls run on the upper-cased page so the case-sensitive
        // stripAllOf still finds the tags.
        iupage = stripAllOf(iupage, "<A", "/A>");

        database = dbControl.loadDatabase ( );

	while ( keyEnum.hasMoreElements() ) {

	    keys = (String[]) keyEnum.nextElement();

            km = 0;
            kn = 0;
            ko = 0;

            mtarget = keys[ 0 ].toUpperCase();
            ntarget = keys[ 2 ].toUpperCase();
            otarget = keys[ 4 ].toUpperCase();

            op1 = keys[1];
            op2 = keys[3];
            target = keys[5];


            // get the <TITLE></TITLE
            try {
                // The span runs from <TITLE up to but not including </TITLE, so it still holds the
                // opening tag text; a page missing either tag gets a fixed placeholder instead.
                utitle = iupage.substring( iupage.indexOf( "<TITLE" ), iupage.indexOf( "</TITLE" ) );
            } catch (Exception e) {
                utitle = "exception";
            }
            tii = utitle.indexOf(mtarget);
            if (tii != -1 && !keys[0].equals(""))   km++;
            tii = utitle.indexOf(ntarget);
            if (tii != -1 && !keys[2].equals(""))   kn++;
            tii = utitle.indexOf(otarget);
            if (tii != -1 && !keys[4].equals(""))   ko++;


            // check the text of the page


            bi = iupage.indexOf("<BODY");
            // Without a <BODY tag the whole page, title included, is searched, so a title match
            // can count twice.
            if (bi == -1) { 
                bi = 0;
            }

            try {
                line = iupage.substring( bi, iupage.length() );
            } catch (Exception e) { 
                line = "exception";
                System.out.println(new StringBuffer("Exception: index of <BODY and end ").append( iupage.indexOf("<BODY")).append( " ").append( iupage.length()).toString());
            }

            bii = line.indexOf(mtarget);
            if (bii != -1 && !keys[0].equals(""))   km++;
            bii = line.indexOf(ntarget);
            if (bii != -1 && !keys[2].equals(""))   kn++;
            bii = line.indexOf(otarget);
            if (bii != -1 && !keys[4].equals(""))   ko++;


	    // last, check the URL we found

            ulink = Link.toUpperCase();
            li = ulink.indexOf(mtarget);
            if (li != -1 && !keys[0].equals(""))   km++;
            li = ulink.indexOf(ntarget);
            if (li != -1 && !keys[2].equals(""))   kn++;
            li = ulink.indexOf(otarget);
            if (li != -1 && !keys[4].equals(""))   ko++;


            // combine the three keyword counts with the AND/OR operators;
            // an empty keyword forces its operators to OR

            int weight = intFromString(keys[6]);
            // Example: keywords A, empty, C with operators AND, AND become OR, OR, so the score is
            // the largest of the three counts.
            if (mtarget.equals(""))  op1 = "OR";
            if (ntarget.equals("")) {
                op2 = "OR";
                op1 = "OR";
            }
            if (otarget.equals(""))  op2 = "OR";
            try {
                // Reuses the page's existing PageData when there is one, so each keyword set in
                // the loop writes into the same record.
                if (database.containsKey( pageAddress ))
                   pd = (PageData)database.get( pageAddress );
                else
                   pd = new PageData();
    
                if (op1.equals("AND"))
                    km = Math.min(km,kn);
                else
                    km = Math.max(km,kn);

                if (op2.equals("AND"))
                    km = Math.min(km,ko);
                else
                    km = Math.max(km,ko);

                pd.setKeyword(target, (km * weight));
                database.put(pageAddress, pd);
            } catch (Exception e) { 
                System.err.println(new StringBuffer("Exception ").append( e).append( " thrown by method matchKeywords()").toString());
		// Rethrown so run logs the failure; keyword sets not yet reached are skipped.
		throw e;
            } 

	}

    }


    /**
     * Returns 0 for null or non-numeric text, logging the exception, so a bad weight scores zero.
     */
    public int intFromString(String in) {
        Integer out;
        try {
            out = new Integer(in);
        } catch (Exception e) { 
            System.err.println(new StringBuffer("caught exception ").append( e).append( " in intFromString()").toString());
            return(0);
        } 

        return(out.intValue());
    }

}
