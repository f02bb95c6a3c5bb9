package com.tordefen.mobile.appframework;

/**
 * Credentials holder kept by CobraAppLib; nothing reads or writes it.
 */
public class UserCredentials {
}
