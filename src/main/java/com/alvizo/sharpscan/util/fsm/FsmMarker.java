package com.alvizo.sharpscan.util.fsm;

/**
 * Interface to mark StateMachine class implementations
 */
public interface FsmMarker {
}
