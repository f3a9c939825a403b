package net.jav.apps.romeolive2;

/**
 * A screen that shows a chat and, in place, the profiles from it.
 */
public interface ChatHost {
    void showUserProfile(int userId);
}
