// Stand-in for the LDAP library's command exception: a small replacement, not the library itself.
package com.novell.ecb;

public class CommandException extends Exception
{
   public CommandException(String message, Throwable cause)
      { super(message, cause); }
}
