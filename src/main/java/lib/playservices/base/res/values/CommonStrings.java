/*
 * Holds a single integer resource id for a Play services message.
 */
package lib.playservices.base.res.values;

public final class CommonStrings {
    public static final int common_google_play_services_unknown_issue = 2131689499;
}
