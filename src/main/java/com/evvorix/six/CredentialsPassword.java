package com.evvorix.six;

/**
 * Password details of a Credentials entry: the user name and the password hashed with the hash
 * function of the given id.
 */
public class CredentialsPassword {
    public String username;
    public String passwordHash;
    public int hashFunctionId;
}
