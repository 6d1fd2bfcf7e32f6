package com.torneza;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void register() {
        AppDriver.server();
        Activity a = AppDriver.register("Ann", "ann@example.com", "secret1");
        System.out.println("SHOWN " + a.getClass().getSimpleName() + " " + AppDriver.texts(a));
        assertEquals("HomeActivity", a.getClass().getSimpleName());
    }
}
