package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/** The user state kept at the server (answer of getState/putState). */
public class UserState extends FlapObjectResult<UserState.State> {
    public State state;

    public int getRevision() {
        return state != null ? state.revision : 0;
    }

    public static class State {
        public int revision;
        public Data data;
    }

    /** The state itself; its text form is its JSON, which is what putState sends. */
    public static class Data extends JsonSerializable {
        public String prominenceOverrideType;
        /** Usernames of the authors whose items the user does not want to see. */
        public List<String> mutedAuthors;
    }
}
