package com.ralnoro.hadoop.job.client;

/**
 * Checked exception, so callers such as the job monitor must declare or handle it.
 */
public class EPJobNotRunningException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 6215543369936967695L;
    
    public EPJobNotRunningException() {
    }

    /**
     * @param message
     *   Message describing reason for exception.
     */
    public EPJobNotRunningException(String message) {
 
        super(message);
    }

    /**
     * @param cause
     *   Cause of the exception.
     */
    public EPJobNotRunningException(Throwable cause) {
 
        super(cause);
    }

    /**
     * @param message
     *   Message describing reason for exception.
     * @param cause
     *   Cause of the exception.
     */
    public EPJobNotRunningException(String message, Throwable cause) {
 
        super(message, cause);
    }
    

}
