package ca.syberia.apollo;

/**
 * An activatable entity.
 */
public interface Activatable {

    /**
     * Returns whether the entity is considered active on the Taurus-based
     * MissionControl.
     */
    boolean isActiveOnTaurus();

    /**
     * Returns whether the entity is considered active on an installation of 
     * Apollo Central.
     */
    boolean isActiveOnApolloCentral();
}
