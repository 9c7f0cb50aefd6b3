package flipboard.model.flapresponse;

import flipboard.model.Image;

/**
 * An entry of a content guide group: a source at a service (e.g. a Twitter account), or a
 * magazine or profile (feedType "magazine" or "profile"). remoteid is the section it opens.
 */
public class ContentGuideItem {
    public String remoteid;
    public String service;
    public String feedType;
    public String title;
    public String description;
    public Image image;
}
