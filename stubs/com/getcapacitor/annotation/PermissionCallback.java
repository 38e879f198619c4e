// Stand-in for the Capacitor runtime (com.getcapacitor), written from this app's callers.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method called, by its name, with the call once the user has answered a permission request. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface PermissionCallback {}
