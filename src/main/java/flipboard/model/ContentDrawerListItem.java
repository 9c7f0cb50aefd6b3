package flipboard.model;

/** An entry of the content drawer (content guide); the item type tells its kind. */
public interface ContentDrawerListItem {
    int TYPE_CONFIG_SECTION = 4;
    int TYPE_SECTION_LIST_ITEM = 8;

    int getItemType();
}
