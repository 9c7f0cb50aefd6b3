package flipboard.model;

/** A service (flipboard, twitter, ...) as the server's configuration describes it. */
public class ConfigService {
    public String id;
    public String name;
    public String subsectionMethodName;
    public String authenticationUserNameKey;
    public String authenticationEndPoint;
}
