package flipboard.model;

/** A section listed in the server's configuration. */
public class ConfigSection extends ContentDrawerListItemSection {
    public String description;

    @Override
    public int getItemType() {
        return TYPE_CONFIG_SECTION;
    }
}
