/*
 * A machine state that groups a list of enum states, passing null to the MachineState constructor.
 * getStates exposes the mutable list for callers to fill. toString renders the list as a
 * bracketed, comma-separated list of state names.
 */
package com.alvizo.sharpscan.util.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchical Super State for STATES
 */
public class SuperState<STATES extends Enum<?>, EVENT> extends MachineState<STATES, EVENT> implements HierarchicalState {

    private final List<STATES> states = new ArrayList<>();

    public List<STATES> getStates() {
        return states;
    }

    private String description;

    @Override
    public String toString() {
        // The text is built once and cached, so states added after the first call are not shown.
        if (description == null) {
            StringBuilder sb = new StringBuilder("SuperState for [");
            boolean first = true;
            for (STATES s : states) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(s.name());
            }
            sb.append("]");
            description = sb.toString();
        }
        return description;
    }

    protected SuperState() {
        super(null);
    }
}
