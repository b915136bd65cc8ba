// Stands in for Play Billing's AccountIdentifiers.
package com.android.billingclient.api;

/**
 * Unlike Play Billing, this stub holds only the profile id.
 */
public final class AccountIdentifiers {
    private final String profileId;

    AccountIdentifiers(String profileId) {
        this.profileId = profileId;
    }

    public String getObfuscatedProfileId() {
        return profileId;
    }
}
