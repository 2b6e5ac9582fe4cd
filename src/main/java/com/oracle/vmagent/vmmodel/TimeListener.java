/*
 * A single callback that delivers each new real time with two intervals.
 */
package com.oracle.vmagent.vmmodel;

public
interface TimeListener 
    extends Listener
{    
    public void newTimestamp(long newRealTime, long processInterval, long remainingInterval);
}
