package com.galdador.aopiot.ccm.accounts;

/**
 * Event carrying a changed email address.
 * </p>
 */
public class ChangeEmailEvent {
    /**
     * Holds the address as given; a null address is stored unchanged.
     */
    private String mail;

    /**
     * Create the event with the changed mail.
     *
     * @param mail mail address
     */
    public ChangeEmailEvent(final String mail) {
        this.mail = mail;
    }

    /**
     * Get email address.
     *
     * @return The email address.
     */
    public String getMail() {
        return this.mail;
    }
}
