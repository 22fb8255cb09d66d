/*
 * Stores one nation's name, government, cultures and rulers, and renders them as an HTML fragment
 * for display. GOVERNMENTS names the known government types, and numRulers picks a ruler count
 * based on entries in that list.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;

/**
 * Holds a nation's name, a government type string, an array of cultures,
 * and an array of rulers.
 */
public class Nation extends Information {

    private String name;
    private String[] cultures;
    private String government;
    private String[] rulers;

    /**
     * numRulers refers to entries by position, so reordering this array changes which government
     * gets which ruler count.
     */
    public static final String[] GOVERNMENTS = {"Monarchy", "Constitutional Monarchy", "Theocracy", "Representative Democracy", "Republic", "Dictatorial",
        "Oligarchy (eldest)", "Oligarchy (scholars)", "Oligarchy (military)"};

    /**
     * Constitutional Monarchy gives 2. Any of the three Oligarchy entries gives 3 to 6, because
     * Math.random() * 4 truncates to 0 through 3 before 3 is added. Anything else, including null,
     * gives 1.
     */
    public static int numRulers(String governmenttype) {
        if (GOVERNMENTS[1].equals(governmenttype)) {
            return 2;
        } else if (GOVERNMENTS[6].equals(governmenttype) || GOVERNMENTS[7].equals(governmenttype) || GOVERNMENTS[8].equals(governmenttype)) {
            return (int) (Math.random() * 4) + 3;
        }
        return 1;
    }

    public Nation(String name, String[] cultures, String government, String[] rulers, String text) {
        // The superclass receives the same name and text along with an empty list.
        super(name, text, new ArrayList<>());

        setName(name);
        setGovernment(government);
        setCultures(cultures);
        setRulers(rulers);
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param cultures the cultures to set
     */
    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    /**
     * @return the cultures
     */
    public String[] getCultures() {
        return cultures;
    }

    /**
     * Copies the array with one extra slot at the end for the new culture; cultures must not be
     * null.
     */
    public void addCulture(String newc) {
        String[] c2 = new String[cultures.length + 1];
        for (int i = 0; i < cultures.length; i++) {
            c2[i] = cultures[i];
        }
        c2[c2.length - 1] = newc;
        cultures = c2;
    }

    @Override
    public String getInfo() {
        String html = "<h2>" + name + "</h2>\n<ul>\n<ul>\n";
        html += "<li>Government: " + government + "</li>";

        if (cultures != null && cultures.length > 0) {
            html += "<li>Cultures: ";
            for (int i = 0; i < cultures.length - 1; i++) {
                html += (cultures[i] + ", ");
            }
            if (cultures.length > 1) {
                html += ("and " + cultures[cultures.length - 1]) + "</li>\n";
            } else {
                html += (cultures[cultures.length - 1]) + "</li>\n";
            }
        }
        if (rulers != null && rulers.length > 0) {
            html += "<li>Rulers: ";
            for (int i = 0; i < rulers.length - 1; i++) {
                html += (rulers[i]) + ", ";
            }
            if (rulers.length > 1) {
                html += ("and " + rulers[rulers.length - 1]) + "</li>\n";
            } else {
                html += (rulers[rulers.length - 1]) + "</li>\n";
            }
        }
        html += "</ul>";
        return html;
    }

    /**
     * @param government the government to set
     */
    public void setGovernment(String government) {
        this.government = government;
    }

    /**
     * @return the government
     */
    public String getGovernment() {
        return government;
    }

    /**
     * @param rulers the rulers to set
     */
    public void setRulers(String[] rulers) {
        this.rulers = rulers;
    }

    /**
     * @return the rulers
     */
    public String[] getRulers() {
        return rulers;
    }
}
