// Stand-in for the Paper server API: something that happened on the server, passed to listeners.
package org.bukkit.event;

public abstract class Event {

    /**
     * Whether a part of an event, such as the held item's use, is denied or allowed.
     */
    public enum Result {
        DENY,
        ALLOW
    }
}
