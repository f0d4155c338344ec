// Stand-in for the host platform's com.quatator.data.containers.DataContainer: a part of a transaction's data that results are about.
package com.quatator.data.containers;

/** Base of the data containers. */
public class DataContainer {
}
