package com.dormeza.model;

import java.time.LocalDate;

/**
 * The signed-in user, built by LoginController from the users row and handed to the dashboard or
 * the admin console.
 */
public class UserSession {
    private final int id;
    private final String email;
    private final String name;
    private final LocalDate expiryDate;
    private final boolean admin;

    /**
     * Values are fixed here and never change, so edits to the users row show up only after a new
     * login.
     */
    public UserSession(int id, String email, String name, LocalDate expiryDate, boolean admin) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.expiryDate = expiryDate;
        this.admin = admin;
    }

    public int getId() { return id; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public LocalDate getExpiryDate() { return expiryDate; }
    public boolean isAdmin() { return admin; }

    /** The name, or the email when no name was given. */
    public String getDisplayName() {
        // A name of only spaces counts as no name, so "  " also yields the email.
        return name == null || name.isBlank() ? email : name;
    }
}
