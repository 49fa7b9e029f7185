/*
 * Configuration response with server messages, a success code, registration and phone fields, a
 * cloud URL and nested Legic wallet credentials. isSuccess is true only when success equals 1.
 */
package com.obvavex.roomkeychain.models;

@SuppressWarnings("unused")
public class Configuration {

    public String serverVersion;
    public String operation;
    public String verbose;
    public String info;
    public String error;
    public String errorLink;

    public String id;

    public Legic legic;
    public int success;
    public boolean needRegistration;
    public String normalizedPhone;
    public String cloudUrl;

    public boolean isSuccess() {
        return success == 1;
    }

    public static class Legic
    {
        public String registrationId;
        public String walletId;
        public String username;
        public String password;
        public String serverUrl;
        public int unlockTimeout;
    }
}
