package flipboard.widget;

import flipboard.app.R;

/** The medium home-screen widget: an item's image with its title, twice as wide as the small one. */
public class FlipboardWidgetMedium extends FlipboardWidget {
    @Override
    String getType() {
        return "medium";
    }

    @Override
    int getLayout() {
        return R.layout.widget_medium;
    }
}
