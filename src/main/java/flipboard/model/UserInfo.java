package flipboard.model;

import java.util.List;
import java.util.Map;

/**
 * The user as the server reports it: the answer to a login (which may nest it as "userInfo"), and
 * the "user" of a feed's userMetadata item.
 */
public class UserInfo extends FlapObjectResult<UserInfo> {
    public UserInfo userInfo;
    public long userid;
    public StateRevisions stateRevisions;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public Map<String, Object> experiments;

    /** The latest revision of each state the server keeps for the user. */
    public static class StateRevisions {
        public String user;
    }
}
