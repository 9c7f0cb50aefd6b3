package flipboard.widget;

import flipboard.app.R;

/** The small home-screen widget: an item's image with its title. */
public class FlipboardWidgetSmall extends FlipboardWidget {
    @Override
    String getType() {
        return "small";
    }

    @Override
    int getLayout() {
        return R.layout.widget_small;
    }
}
