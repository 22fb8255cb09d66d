/*
 * Describes one religion as an Information entry whose name, text and children go to the
 * superclass, while type, domains, holy symbol and source culture are kept here. getInfo renders
 * these as an HTML heading and bullet list. The static getHolySymbol draws a random symbol for a
 * domain from the shared SYMBOLS table.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection type for the collective piety of a nation's citizens.
 */
public class Religion extends Information {
    private String name;
    private String type;
    private String[] domains;
    private String holySymbol;
    private String cultureSource;
    public static final String TYPE_MONOTHEISM = "Monotheistic",
                               TYPE_PANTHEON = "Pantheon",
                               TYPE_MYSTICAL = "Mystical",
                               TYPE_DEMONSECT = "Demon Sect";
    public static String[] DOMAINS;

    /**
     * Shared by all religions and keyed by domain name; getHolySymbol never picks index 0 of an
     * array with more than one entry.
     */
    public static Map<String, String[]> SYMBOLS = new HashMap<String, String[]>();

    public Religion(String name, String type, String cs, String[] domains, String holysymbol, String text) {
        // Delegates with a new empty child list, so every religion has its own list.
        this(name, type, cs, domains, holysymbol, text, new ArrayList<Information>());
    }

    public Religion(String name, String type, String cs, String[] domains, String holysymbol, String text, List<Information> children) {
        super(name, text, children);
        setName(name);
        setType(type);
        setCultureSource(cs);
        setDomains(domains);
        setHolySymbol(holysymbol);
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public void setDomains(String[] domains) {
        this.domains = domains;
    }
    public String[] getDomains() {
        return domains;
    }

    @Override
    public String getInfo() {
        // A null name or type prints as the text null in the heading.
        String html = "<h2>"+name+" ("+type+")</h2>\n<ul>\n";
        // Null or empty domains skip the line. Otherwise every domain but the last is followed by
        // ", " and the last is prefixed by "and ": {"Sun","War"} gives "Sun, and War", and {"War"}
        // alone gives "and War".
        if (domains != null && domains.length > 0) {
            html += "<li>Domains: ";
                for (int i = 0; i<domains.length-1;i++) {
                    html += domains[i]+", ";
                }
                html += "and "+domains[domains.length-1]+"</li>\n";
        }
        // A null holy symbol or culture source drops its bullet, which leaves an empty list when
        // all three are absent.
        if (holySymbol != null) {
            html += "<li>Holy Symbol: "+ holySymbol+"</li>\n";
        }
        if (cultureSource != null) {
            html += "<li>From the "+cultureSource+" culture.</li>\n";
        }
        html += "</ul>";
        return html;
    }

    public void setCultureSource(String culturesource) {
        this.cultureSource = culturesource;
    }
    public String getCultureSource() {
        return cultureSource;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }

    public static String getHolySymbol(String domain) {
        String[] hs = SYMBOLS.get(domain);
        if (hs != null) {
            // (int)(r*len-1)+1 keeps index 0 out of the pick: with length 4 it picks 1 to 3, since
            // r*4-1 runs from -1 to below 3 and the cast truncates toward zero. This formula
            // is never used for a single entry; with length 1 index 0 is picked directly.
            return hs[hs.length == 1 ? 0 : (int)(Math.random()*hs.length-1)+1]; //skips index 0
        }
        // An unknown domain yields this message as the symbol text rather than null, so callers
        // that store the result will show it.
        return "Domain not found.";
    }

    public void setHolySymbol(String holysymbol) {
        this.holySymbol = holysymbol;
    }
    public String getHolySymbol() {
        return this.holySymbol;
    }
}
