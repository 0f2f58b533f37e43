package com.evvorix.six;

import java.util.List;

/**
 * One set of login credentials sent with a new account: the type ("password" or "facebook") and
 * its details, a list holding one CredentialsPassword or CredentialsFacebook.
 */
public class Credentials {
    public String type;
    public List misc;
}
