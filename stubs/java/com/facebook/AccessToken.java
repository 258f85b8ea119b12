// Stand-in for the social SDK's AccessToken: the signed-in account a login result carries.
// Besides id and token it keeps the profile (name, email) that the Graph "me" request answers.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    /**
     * The real class holds no name or email, and its constructor takes other arguments.
     */
    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** Profile name answered by the Graph "me" request; may be null. */
    public String getName() {
        return name;
    }

    /** Profile email answered by the Graph "me" request; may be null. */
    public String getEmail() {
        return email;
    }
}
