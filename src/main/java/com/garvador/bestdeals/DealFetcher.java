/*
 * Downloads one deal source on its own thread, parses it into maps keyed title, link and
 * description, stores the list in the page's dealCache under the source URL, and then posts the
 * page's refreshRunnable on its handler. Text that starts with "<" after trimming goes to a pull
 * parser that reads RSS item and Atom entry elements. Other non-null text is read as
 * semicolon-separated lines. Both parsers stop adding deals once pageSize are collected. A parse
 * exception is printed, and the deals finished before it are still stored.
 */
package com.garvador.bestdeals;

import android.util.Xml;

import com.garvador.Util;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches one deal source off the main thread and hands the deals (title, link, description) to
 * its page: RSS or Atom feeds, or a plain-text document with one "title;link;description" line
 * per deal. Without a network the page gets an empty list.
 */
public class DealFetcher extends Thread {
    /**
     * The page whose dealCache, handler, refreshRunnable and pageSize this thread reads and
     * writes.
     */
    private final BestDeals.DealListFragment fragment;
    /**
     * Serves both as the fetch address and as the cache key. DealRefreshTask looks the list up
     * with the URL part of the page's department entry, so the two strings must match exactly.
     */
    private final String url;

    public DealFetcher(BestDeals.DealListFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void run() {
        List<HashMap<String, String>> deals = new ArrayList<HashMap<String, String>>();
        String text = Util.getUrlStream(url);
        try {
            // The first character decides the parser. For example, "  <rss ..." is parsed as a
            // feed, while "Shoes;shop/1;Half price" is parsed as text. Null text skips both
            // branches, so the cache gets an empty list.
            if (text != null && text.trim().startsWith("<")) {
                parseFeed(text, deals);
            } else if (text != null) {
                parseText(text, deals);
            }
        } catch (Exception e) {
            // A malformed feed ends the parse here, but every deal added before the error stays in
            // the list and is still published below.
            e.printStackTrace();
        }
        // The cache write comes before the post, so the refresh task finds the list when it runs
        // on the handler's thread.
        fragment.dealCache.put(url, deals);
        fragment.handler.post(fragment.refreshRunnable);
    }

    private void parseFeed(String xml, List<HashMap<String, String>> deals) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        HashMap<String, String> deal = null;
        // The loop also ends once pageSize deals are in the list, so later items are never read.
        // With a pageSize of 0, nothing is added.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                && deals.size() < fragment.pageSize; event = parser.next()) {
            // getName is null for text events, and every equals test below treats that as no
            // match.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name) || "entry".equals(name)) {
                    // Until the first item or entry opens, deal is null, so channel-level title
                    // and link tags are ignored by the branches below.
                    deal = new HashMap<String, String>();
                } else if (deal != null && "link".equals(name) && parser.getAttributeValue(null, "href") != null) {
                    deal.put("link", parser.getAttributeValue(null, "href"));
                } else if (deal != null && ("title".equals(name) || "link".equals(name))) {
                    // nextText leaves the parser on the matching end tag, so next() carries on
                    // after it. A second title or link in the same item overwrites the first.
                    deal.put(name, parser.nextText().trim());
                } else if (deal != null && ("description".equals(name) || "summary".equals(name))) {
                    // RSS description and Atom summary both land under the description key.
                    deal.put("description", parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && deal != null && ("item".equals(name) || "entry".equals(name))) {
                // A deal is added only when its item or entry closes, and its map may lack any key
                // whose child element was absent.
                deals.add(deal);
                deal = null;
            }
        }
    }

    /**
     * Each line yields title, link and an optional description. For example, "Shoes;shop/1" gives
     * an empty description, "Sale" alone is skipped, and a fourth field is ignored.
     */
    private void parseText(String text, List<HashMap<String, String>> deals) {
        for (String line : text.split("\n")) {
            String[] fields = line.trim().split(";");
            // String.split drops trailing empty strings, so "Shoes;;" yields one field and is
            // skipped. Past the limit, lines are still split but none is added.
            if (fields.length < 2 || deals.size() >= fragment.pageSize) continue;
            HashMap<String, String> deal = new HashMap<String, String>();
            deal.put("title", fields[0].trim());
            deal.put("link", fields[1].trim());
            deal.put("description", fields.length > 2 ? fields[2].trim() : "");
            deals.add(deal);
        }
    }
}
