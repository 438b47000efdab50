package com.melvovio.app.modules.scavengerhunt;

/**
 * A thing to find in the scavenger hunt, or a group of them: its id, title, the code that collects
 * it, and scanned (empty until collected).
 */
public class ScavengerHuntItem {
    /**
     * The id starts as "", so findByCode's "not found" item has an empty id, not null.
     */
    public String id = "";
    public String title;
    public String code;
    public String scanned;
}
