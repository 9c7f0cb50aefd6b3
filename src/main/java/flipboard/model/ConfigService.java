package flipboard.model;

/** A service (flipboard, twitter, ...) as the server's configuration describes it. */
public class ConfigService {
    public String id;
    public String name;
    public String subsectionMethodName;
    public String authenticationUserNameKey;
    public String authenticationEndPoint;
    /** URL of the service's icon. */
    public String icon;

    public String getIcon() {
        return icon;
    }
}
