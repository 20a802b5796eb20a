/*
 * Lists four states, one for each ordered pairing of OFF and ON.
 */
package firmware;

public enum SimpleKeysStatus {
    OFF_OFF,
    OFF_ON,
    ON_OFF,
    ON_ON
}
