/*
 * Each consent event is a static nested class whose fields are all final and set in its
 * constructor, so a posted event's fields cannot be reassigned by subscribers.
 */
package com.velsavan.core;

/**
 * The user consent events that ZenUserConsent posts on the EventBus.
 */
public class ZenEvents {
    /**
     * Carries the ZenUserConsent object itself, so subscribers read its current data from it.
     */
    public static class UserConsentDataChanged {
        public final ZenUserConsent userConsent;

        public UserConsentDataChanged(ZenUserConsent userConsent) {
            this.userConsent = userConsent;
        }
    }

    /**
     * The acceptance of one consent document, given by its url, version and type.
     */
    public static class UserConsentAccepted {
        public final String url;
        public final int version;
        public final String type;

        public UserConsentAccepted(String url, int version, String type) {
            this.url = url;
            this.version = version;
            this.type = type;
        }
    }

    /**
     * Holds the same three fields as UserConsentPrompted.
     */
    public static class UserConsentLinkViewed {
        public final String url;
        public final String type;
        public final boolean hasGotUserConsent;

        public UserConsentLinkViewed(String url, String type, boolean hasGotUserConsent) {
            this.url = url;
            this.type = type;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }

    /**
     * Subscribers can tell this event from UserConsentLinkViewed only by its class, since their
     * fields match.
     */
    public static class UserConsentPrompted {
        public final String url;
        public final String type;
        public final boolean hasGotUserConsent;

        public UserConsentPrompted(String url, String type, boolean hasGotUserConsent) {
            this.url = url;
            this.type = type;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }
}
