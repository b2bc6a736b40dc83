package eu.pelnemex.conversations.firebase.model;

/** One contact as written under the account's Firebase roster: name, color, picture URL and app version. */
public class FirebaseRoster {
    public String name;
    public String color;
    public String pictureUrl;
    public String appVersion;

    public FirebaseRoster() {
    }

    public FirebaseRoster(String name, String color, String pictureUrl, String appVersion) {
        this.name = name;
        this.color = color;
        this.pictureUrl = pictureUrl;
        this.appVersion = appVersion;
    }
}
