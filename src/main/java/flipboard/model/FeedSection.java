/*
 * Gson fills it from the opening meta item's "section" object, one field per JSON key; each key
 * the server leaves out keeps its Java default of null or false.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.service.Section;

/** The "section" of a feed's opening meta item: what the server says about the section. */
public class FeedSection {
    public String remoteid;
    /**
     * Read from the JSON key "private", which cannot be a Java name.
     */
    @SerializedName("private")
    public boolean _private;
    public String service;
    public String contentService;
    public String title;
    public String description;
    public String image;
    public String feedType;
    public String userid;
    /**
     * Gson maps an unknown visibility string to null, so readers must allow null here.
     */
    public Section.MagazineVisibility magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public boolean shouldWaitForSidebar;
    public boolean isBlockingAuthor;
    public boolean enumerated;
    public String noContentDisplayStyle;
    public String partnerId;
    public String ecommerceCheckoutURL;
    public String campaignTarget;
    public String authorDisplayName;
    public String authorUsername;
    public String magazineTarget;
    /**
     * Image compares by URL only, so a changed logo shows as unequal.
     */
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image brick;
}
