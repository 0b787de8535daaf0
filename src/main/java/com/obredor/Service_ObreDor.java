/*
 * Defines a Service subclass with an empty constructor whose onBind throws for every binding
 * request.
 */
package com.obredor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Service_ObreDor extends Service
{
    public Service_ObreDor()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
