/*
 * Declares an empty public final class holding no fields or methods.
 */
package com.zalbetix.reminder;

public final class Notifier$$ExternalSyntheticBackport0 {
}
