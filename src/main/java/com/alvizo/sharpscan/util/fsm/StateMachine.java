/*
 * Registers each state under its own enum value and links it back to the machine, so a state can
 * read the event being handled and the machine can turn a recorded enum value into a state object.
 * The event is kept in a field until the next handleEvent replaces it.
 */
package com.alvizo.sharpscan.util.fsm;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches events to the current state. A state handles each event in onEnter and may record a
 * transition there; the machine then makes the recorded state current and fires its onExit hook,
 * and so on while states record further transitions. The first state given starts current.
 */
public class StateMachine<STATES extends Enum<?>, EVENT> implements FsmMarker {
    private final Map<STATES, MachineState<STATES, EVENT>> states = new HashMap<>();
    private MachineState<STATES, EVENT> current;
    private EVENT event;

    @SafeVarargs
    public StateMachine(MachineState<STATES, EVENT>... states) {
        for (MachineState<STATES, EVENT> state : states) {
            // put returns the earlier state for a repeated value, so a duplicate throws
            // FSMException; states before it are already registered and linked.
            if (this.states.put(state.getOwnState(), state) != null) {
                throw new FSMException("Duplicate state " + state);
            }
            state.setMachine(this);
        }
        // An empty argument list throws ArrayIndexOutOfBoundsException here.
        current = states[0];
    }

    public EVENT getEvent() {
        return event;
    }

    public void handleEvent(EVENT event) {
        this.event = event;
        current.fireEnter();
        while (current.getCurrentState() != null) {
            final STATES next = current.getCurrentState();
            // Cleared before moving on, so the loop ends unless the next state's hook records
            // another transition.
            current.clearCurrentState();
            final MachineState<STATES, EVENT> state = states.get(next);
            if (state == null) {
                // current is not moved yet, so it stays the state that recorded the unknown value,
                // with its transition already cleared.
                throw new FSMException("Unknown state " + next);
            }
            current = state;
            current.fireExit();
        }
    }
}
