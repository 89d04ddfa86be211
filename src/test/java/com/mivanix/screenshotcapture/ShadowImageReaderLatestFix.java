package com.mivanix.screenshotcapture;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

/**
 * Robolectric's native ImageReader (NATIVE graphics, sdk 35) hands out an image on every
 * acquireNextImage(), so the platform's acquireLatestImage() loop never ends: take the next one.
 * Static shadow methods are not inherited, hence the re-declared static initializer.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowImageReaderLatestFix extends ShadowNativeImageReader {
    @RealObject private ImageReader self;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected Image acquireLatestImage() {
        return self.acquireNextImage();
    }
}
