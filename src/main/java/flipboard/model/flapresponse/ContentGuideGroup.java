package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

/** A group of the content guide: a title over the sources and magazines it lists. */
public class ContentGuideGroup {
    public String title;
    public List<ContentGuideItem> sections = new ArrayList<>();
}
