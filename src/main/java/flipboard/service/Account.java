package flipboard.service;

import flipboard.model.UserService;

/** An account of the user at a service, with the user's service entry once the server has sent it. */
public class Account {
    public final String service;
    public final String name;
    private final String imageUrl;
    private final UserService userService;

    public Account(String service, String name, String imageUrl, UserService userService) {
        this.service = service;
        this.name = name;
        this.imageUrl = imageUrl;
        this.userService = userService;
    }

    public UserService getUserService() {
        return userService;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
