package ca.syberia.cfg;

import java.util.ArrayList;

/**
 * The messages collected while a change is proposed, accepted or saved.
 */
public class ConfigResponseList extends ArrayList<ConfigResponse> {

    private static final long serialVersionUID = 1L;
}
