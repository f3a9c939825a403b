package net.jav.apps.romeolive2.Activitys;

/**
 * A screen of the app that is not part of this source; the hints know it by its name.
 */
public final class ASetting6 {
}
