/*
 * Callback that receives a ServiceContext when a service event occurs.
 */
package com.renvaro.business;

import com.renvaro.services.context.ServiceContext;

public interface ServiceEventListener
{
    void onServiceEvent(ServiceContext context);
}
