/*
 * Gives StateMachine a state keyed by an enum value, with hooks that a subclass overrides. The
 * machine links itself in through setMachine when it is built, and getEvent reads back the event
 * the machine is handling. Each fire method wraps one hook. Inside a hook, transitionTo records
 * the next state in currentState, which the machine reads, clears and follows once the hook
 * returns.
 */
package com.alvizo.sharpscan.util.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * A state with an own enum value and a current sub-state. Enter, update and exit hooks are empty
 * defaults for subclasses.
 */
public class MachineState<STATES extends Enum<?>, EVENT> implements FsmMarker {
    /**
     * The key this state is stored under in the machine; two states with the same value make the
     * StateMachine constructor throw.
     */
    private STATES ownState;
    /**
     * The pending transition: transitionTo sets it and StateMachine.handleEvent reads and clears
     * it; null means no transition is waiting.
     */
    private STATES currentState;

    /**
     * Set by the StateMachine constructor for every state passed to it.
     */
    private StateMachine<STATES, EVENT> machine;

    public STATES getOwnState() {
        return ownState;
    }

    protected STATES getCurrentState() {
        return currentState;
    }

    protected void setCurrentState(STATES newState) {
        currentState = newState;
    }

    protected void clearCurrentState() {
        setCurrentState(null);
    }

    //check for machine
    protected void checkMachine(){
        // The assert only runs when Java assertions are enabled; otherwise this method does
        // nothing.
        assert machine != null;
    }

    public StateMachine<STATES, EVENT> getMachine() {
        return machine;
    }

    protected void setMachine(StateMachine<STATES, EVENT> newMachine) {
        machine = newMachine;
    }

    public EVENT getEvent() {
        // Throws NullPointerException if no machine has been set.
        return getMachine().getEvent();
    }

    //superStates
    private List<SuperState<STATES, EVENT>> superStates;

    /**
     * Returns null until the first addSuperState call.
     */
    public List<SuperState<STATES, EVENT>> getSuperStates() {
        return superStates;
    }

    protected void addSuperState(SuperState<STATES, EVENT> superState) {
        if (superStates == null) {
            // Created lazily, sized for the usual single super state.
            superStates = new ArrayList<SuperState<STATES, EVENT>>(1);
        }
        superStates.add(superState);
    }

    public MachineState(final STATES ownState) {
        this.ownState = ownState;
    }

    /**
     * Only records the new state. No exit or enter hooks are fired here.
     */
    public void transitionTo(STATES newState) {
        setCurrentState(newState);
    }

    public void onEnter() {
        //stub
    }

    protected void fireEnter() {
        onEnter();
    }

    public void onUpdate() {
        //stub
    }

    protected void fireUpdate() {
        onUpdate();
    }

    public void onExit() {
        //stub
    }

    protected void fireExit() {
        onExit();
    }

    @Override
    public String toString() {
        // For example, a state IDLE with ordinal 0 gives "IDLE[0]".
        return ownState.name() + "[" + ownState.ordinal() + "]";
    }
}
