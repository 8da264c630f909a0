// Stand-in for Google's consent SDK (part of an ad service; no registry serves it).
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
