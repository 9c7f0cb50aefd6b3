package flipboard.model;

/** An entry of a section list (SectionListResult); type "feed" is a section. */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;

    @Override
    public int getItemType() {
        return TYPE_SECTION_LIST_ITEM;
    }
}
