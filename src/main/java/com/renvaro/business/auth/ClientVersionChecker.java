/*
 * Asks the server's client management service whether this app build is still supported, and turns
 * an unsupported answer into a LoginResult and an activity intent. checkClientVersion builds a
 * request from the platform, OS release, app version name and device name. It returns a result
 * only on a definite refusal, so a missing service or any error counts as supported.
 * createClientFailedIntent takes the refusal's message and update link and targets the activity
 * that AuthConfiguration names for this case.
 */
package com.renvaro.business.auth;

import android.content.Intent;
import android.os.Build;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.LoginResult;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.clientmanagement.ClientCheckRequest;
import com.renvaro.services.clientmanagement.ClientCheckResponse;
import com.renvaro.services.clientmanagement.ClientManagementService;
import com.renvaro.services.clientmanagement.ClientPlatform;
import com.renvaro.services.clientmanagement.ClientVersion;
import com.renvaro.services.logging.LogLevel;

import java.net.URL;

public class ClientVersionChecker {
    public static Intent createClientFailedIntent(AuthConfiguration authConfig, ClientCheckResponse restartFault) {
        // With no failure activity configured there is nothing to show, so callers get null and
        // must handle it.
        if (authConfig.getClientCheckFailedActivityClass() == null) {
            return null;
        }

        Intent intent = new Intent(AndroidContext.getContext(), authConfig.getClientCheckFailedActivityClass());
        // The flag lets this intent be started from a context that is not an Activity.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "checkClientFailedMessage", restartFault.getMessage() );
        // The update link is optional: receivers may find the extra absent when the response
        // carries a null or empty URL.
        if ( !StringUtils.isNullOrEmpty( restartFault.getUpdateUrl() ) ) {
            intent.putExtra( "checkClientFailedUpdateUrl", restartFault.getUpdateUrl());
        }
        return intent;
    }

    /**
     * Checks if the client is still supported by the server - a supporting service needs to be available.
     * 
     * @return null if the client is supported or can not be checked.
     */
    public static LoginResult checkClientVersion( String username, String token ) {
        try {
            URL uri = new URL( ServiceDirectory.Instance.getServiceUrl( "Client Management" ) );
            ClientManagementService service = new ClientManagementService( uri,
                    CrashReportSettings.getInstance(), username, token );
            ClientCheckRequest request = new ClientCheckRequest();
            request.setPlatform( ClientPlatform.Android );
            request.setOsVersion( android.os.Build.VERSION.RELEASE );
            String versionNumber = AndroidContext.getContext().getPackageManager().getPackageInfo( AndroidContext.getContext().getPackageName(), 0 ).versionName;
            String[] versionNumberComponents = versionNumber.split( "\\." );
            if ( versionNumberComponents.length >= 3 ) {
                request.setClientVersion( new ClientVersion( Integer.parseInt( versionNumberComponents[ 0 ] ),
                                  Integer.parseInt( versionNumberComponents[ 1 ] ),
                                  Integer.parseInt( versionNumberComponents[ 2 ] ),
                                  0 ) );
            }
            else if (versionNumberComponents.length == 1){
                // A single component is treated as a build number of version 5.7.0
                request.setClientVersion( new ClientVersion( 5, 7, 0, Integer.parseInt( versionNumberComponents[0] )) );
            }
            else {
                request.setClientVersion( new ClientVersion( 0, 0, 0, 0 ) );
            }
            request.setDeviceName( android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL );
            ClientCheckResponse response = service.checkClient( request );
            if ( !response.isSupported() ) {
                // Client is not supported
                return new LoginResult( response );
            }
        }
        catch ( RequestedServiceNotAvailableException ex ) {
            Logger.log( LogLevel.Error, "No client management service on this environment" );
            return null;
        }
        catch ( Exception ex ) {
            Logger.log( LogLevel.Warning, ex, "Unable to check client version" );
            return null;
        }
        return null;
    }
}
