package com.zaldarel.client.android.login.model;

/**
 * Data class that captures user information for logged in users retrieved from LoginRepository
 */
public class User {

    private String name;

    /**
     * The id is accepted but not stored; only the name is kept.
     */
    public User(String id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
