// Stand-in for the host platform's com.quatator.connector.Outcome: what a connector's execute reports.
package com.quatator.connector;

/** Result of a connector run. */
public enum Outcome {
    CONDITIONS_MET,
    CONDITIONS_NOT_MET
}
