package com.novell.ondemand.command;

/**
 * Raised when a command cannot be carried out.
 */
public class OnDemandException extends Exception
{
   public OnDemandException(String message)
      { super(message); }

   /**
    * Keeps the underlying exception as the cause, so its type and stack trace stay reachable.
    */
   public OnDemandException(String message, Throwable cause)
      { super(message, cause); }
}
