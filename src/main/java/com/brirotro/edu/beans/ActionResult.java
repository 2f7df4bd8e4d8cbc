/*
 * Carries the outcome of an operation as a success flag, a numeric error code and a message; both
 * constructors set the error code to 0, and the no-argument one leaves the message null.
 */
package com.brirotro.edu.beans;

public class ActionResult {
    public boolean success = false;
    public int errorCode;
    public String message;

    public ActionResult()
    {
        this.success = false;
        this.errorCode = 0;
    }

    public ActionResult(String message, boolean success)
    {
        this.message = message;
        this.success = success;
        this.errorCode = 0;
    }
}
