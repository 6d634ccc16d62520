// Stand-in for the server's API: holds only what this code calls; no caller names a value.
package com.sap.security.um.user.modify;

public enum PasswordSetResult {
}
