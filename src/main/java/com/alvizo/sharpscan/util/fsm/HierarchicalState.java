package com.alvizo.sharpscan.util.fsm;

/**
 * Interface to mark classes to be used for hierarchical state machines
 */
public interface HierarchicalState extends FsmMarker {
}
