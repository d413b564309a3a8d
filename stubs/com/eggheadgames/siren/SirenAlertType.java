// Stand-in for Siren's alert types: FORCE (update only), OPTION (update or later), NONE (no dialog).
package com.eggheadgames.siren;

public enum SirenAlertType {
    FORCE, OPTION, NONE
}
