package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startThenBindHandsBackTheRunningService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.dalnerel.interinsuranceDev.AudioCache.action.START"));
        AudioCacheService service = controller.create().startCommand(0, 1).get();
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }
}
