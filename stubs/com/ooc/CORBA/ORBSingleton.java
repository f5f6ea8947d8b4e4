// Stand-in for the ORBacus ORBSingleton class, which can't be had: DHI2mseed only declares a null
// field of this type. JacORB is the ORB that runs.
package com.ooc.CORBA;

/**
 * Declares nothing of its own, unlike the ORBacus class, which implements the singleton ORB.
 */
public abstract class ORBSingleton extends org.omg.CORBA_2_3.ORB {
}
