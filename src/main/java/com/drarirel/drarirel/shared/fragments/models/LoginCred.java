/*
 * Holds one username and password pair. Both fields stay null until set, and the setters store
 * values as given without checks.
 */
package com.drarirel.drarirel.shared.fragments.models;

/**
 * Decrypted username and password of the logged-in user.
 */
public class LoginCred {

  private String username;
  private String password;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
