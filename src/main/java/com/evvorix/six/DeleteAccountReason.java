package com.evvorix.six;

/**
 * A reason the user can give when deleting the account, as listed by the server.
 */
public class DeleteAccountReason {
    public int id;
    public String description;
}
