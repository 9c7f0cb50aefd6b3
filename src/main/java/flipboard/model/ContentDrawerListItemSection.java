/*
 * Section fields shared by content drawer entries; each subclass supplies getItemType to tell its
 * kind.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

/** A content drawer entry that opens a section. */
public abstract class ContentDrawerListItemSection implements ContentDrawerListItem {
    public String remoteid;
    public String title;
    public String sectionTitle;
    public String imageURL;
    public String service;
    /**
     * Read from the JSON key "private", a Java keyword, hence the underscore name.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean enumerated;
}
