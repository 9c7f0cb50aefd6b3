package flipboard.service;

import flipboard.model.ConfigSetting;

/** The app's feed switches, and the remote config settings with their counts. */
public class FeedConfig {
    private static final FeedConfig instance = new FeedConfig();
    private static final ConfigSetting settings = new ConfigSetting();

    /** Fetch feeds through SectionUpdater (Retrofit) instead of FlapClient's SectionFetch. */
    public boolean UseNewUpdateFeed = false;
    public int maxNumberWidgetItems = 10;

    public static FeedConfig getInstance() {
        return instance;
    }

    public static ConfigSetting getSettings() {
        return settings;
    }
}
