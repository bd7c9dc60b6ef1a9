package com.eventgenie.android;

import android.app.Application;
import android.content.Context;

import com.ixnelio.android.repository.AgendaItemRepository;
import com.ixnelio.android.repository.MeetingRepository;

import dagger.Module;
import dagger.ObjectGraph;

public class EventGenieApplication extends Application {

    private static Context sAppContext;
    private static ObjectGraph sObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        sObjectGraph = ObjectGraph.create(new RepositoryModule());
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static ObjectGraph getObjectGraph() {
        return sObjectGraph;
    }

    @Module(injects = {AgendaItemRepository.class, MeetingRepository.class})
    static class RepositoryModule {
    }
}
