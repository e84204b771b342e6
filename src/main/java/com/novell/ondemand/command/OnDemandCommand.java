package com.novell.ondemand.command;

/**
 * A command that checks its state, runs, and can be reset for another run.
 */
public interface OnDemandCommand
{
   /**
    * Failures are reported as OnDemandException, the only checked exception this method declares.
    */
   public void execute() throws OnDemandException;

   public boolean isReady();

   /**
    * Puts the command back into a state from which it can be executed again.
    */
   public void reset();
}
