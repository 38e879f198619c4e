// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED, PROMPT }
