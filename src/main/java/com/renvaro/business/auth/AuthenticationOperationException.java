/*
 * Wraps a failure from an authentication step with a message, one of three FailureReason values
 * and the class of the exception that caused it. The public constructor derives the reason by
 * testing the cause against known exception types. When the cause is itself an
 * AuthenticationOperationException, it copies that exception's reason and error class, so wrapping
 * again keeps the first classification. getMessage returns the developer text, while
 * getDescription builds localized user text from the reason through the enum's string resources.
 */
package com.renvaro.business.auth;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.SecurityTokenExpiredException;
import com.renvaro.services.ServiceCallFailedException;
import com.renvaro.services.ServiceFaultException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Class designed to inform higher layers that an authentication operation has failed, for
 * what reason, and the class of the underlying exception.
 */
public class AuthenticationOperationException extends Exception {
    private FailureReason reason;
    private String message;
    private Class<?> errorClass;

    /**
     * Keeps only the reason of e, and only when e is an AuthenticationOperationException; any
     * other e gives Unknown. errorClass stays null, so getDescription adds no class name.
     */
    public static AuthenticationOperationException withMessage( String message, Exception e ) {
        AuthenticationOperationException ex = ( e instanceof AuthenticationOperationException ) ? (AuthenticationOperationException)e : null;
        FailureReason reason = ( ex == null ) ? FailureReason.Unknown : ex.reason;
        AuthenticationOperationException newEx = new AuthenticationOperationException( reason );
        newEx.message = message;
        return newEx;
    }
    
    private AuthenticationOperationException(FailureReason reason) {
        this.reason = reason;
    }
    
    public AuthenticationOperationException( Exception e ) {
        this( e, null );
    }
    
    public AuthenticationOperationException( Exception e, String message ) {
        // An explicit message wins; otherwise the cause's own message is used, and a null cause
        // leaves message null.
        if ( message == null ) {
            this.message = ( e == null ) ? null : e.getMessage();
        }
        else {
            this.message = message;
        }
        
        if ( e instanceof AuthenticationOperationException ) {
            errorClass = ( (AuthenticationOperationException)e ).errorClass;
        }
        else {
            errorClass = ( ( e == null ) ? null : e.getClass() );
        }
        // Checks run top to bottom and the first matching type decides. For example, a
        // ServiceFaultException whose fault code is 54004 becomes CredentialsRejected and any
        // other code gives NetworkFailure. A null cause or a plain IllegalStateException matches
        // no branch and falls through to Unknown.
        if ( e instanceof AuthenticationOperationException ) {
            reason = ((AuthenticationOperationException)e).reason;
        }
        else if (e instanceof ServiceUnavailableException) {
            reason = FailureReason.NetworkFailure;
        } else if (e instanceof SocketTimeoutException) {
            reason = FailureReason.NetworkFailure;
        } else if (e instanceof ServiceFaultException) {
            if (((ServiceFaultException) e).getFault().getCode() == 54004) {
                reason = FailureReason.CredentialsRejected;
            } else {
                reason = FailureReason.NetworkFailure;
            }
        } else if (e instanceof ServiceCallFailedException) {
            reason = FailureReason.NetworkFailure;
        } else if (e instanceof FaultException) {
            reason = FailureReason.NetworkFailure;
        } else if (e instanceof SecurityTokenExpiredException) {
            reason = FailureReason.CredentialsRejected;
        } else if (e instanceof IOException) {
            reason = FailureReason.NetworkFailure;
        } else {
            reason = FailureReason.Unknown;
        }
    }
    
    /**
     * @return non-localized debug-style information to the dev on what went wrong.
     */
    @Override
    public String getMessage() {
        // None of the constructors pass text to Exception, so the fallback yields null when
        // message is null.
        return ( message != null ) ? message : super.getMessage();
    }
    
    public FailureReason getReason() {
        return reason;
    }

    /** 
     * @return localized information on what went wrong, suitable for showing to the end-user
     */
    public String getDescription() {
        // Only Unknown reasons get the simple class name appended, such as the reason text
        // followed by " (IllegalStateException)"; known reasons show the text alone.
        if (reason == FailureReason.Unknown && errorClass != null) {
            return reason.getLocalizedText() + " (" + errorClass.getSimpleName() + ")";
        }
        return reason.getLocalizedText();
    }
    
    public enum FailureReason {
        /** Credentials that the user supplied were rejected */
        CredentialsRejected,
        
        /** Something network or server-related failed */
        NetworkFailure,
        
        /** Unknown / unmapped cause */
        Unknown;
        
        public String getLocalizedText() {
            int resId = 0;
            switch (this) {
                case CredentialsRejected:
                    resId = R.string.auth_failure_reason_rejected;
                    break;
                case NetworkFailure:
                    resId = R.string.auth_failure_reason_comms;
                    break;
                case Unknown: 
                default:
                    resId = R.string.auth_failure_reason_unknown;
                    break;
            }
            
            // The text is looked up on every call rather than stored, so AndroidContext must hold
            // a context whenever a description is requested.
            return AndroidContext.getContext().getString(resId);
        }
    }
}
