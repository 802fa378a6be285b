/*
 * Kotlin suspend lambda of two arguments, written out as a class so that Java code can create and
 * run it. Each run opens the url, decodes a bitmap and, on success, stores it as album art in the
 * metadata builder, pushes the new metadata to the service's media session, keeps the bitmap for
 * the notification and reposts the notification.
 */
package com.example.peekpili.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;

import com.example.peekpili.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that loads the album art at url and puts it into the session's metadata and the
 * notification. A failure is logged and changes nothing.
 */
public final class ArtworkLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MusicNotificationService service;
    public final String url;
    public final MediaMetadataCompat.Builder builder;

    public ArtworkLoader(MusicNotificationService service, String url, MediaMetadataCompat.Builder builder,
            Continuation<Object> completion) {
        // Arity 2 matches Function2: a scope and a continuation.
        super(2, completion);
        this.service = service;
        this.url = url;
        this.builder = builder;
    }

    @Override
    public Continuation<Unit> create(Object value, Continuation<?> completion) {
        // A coroutine start builds a fresh copy bound to its completion, so one instance can be
        // launched more than once.
        return (Continuation) new ArtworkLoader(service, url, builder, (Continuation) completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        // Runs the body at once on a new instance and returns Unit, since the body never suspends.
        return new ArtworkLoader(service, url, builder, (Continuation) completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any network work starts.
        ResultKt.throwOnFailure(result);
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that is not a decodable image gives null; throwing sends it to the same
            // catch as network errors.
            if (bitmap == null) {
                throw new IOException("Not an image");
            }
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
            // Metadata is published before the artwork is stored, and the artwork before the
            // repost, because the rebuilt notification reads the stored artwork.
            service.getMediaSession().setMetadata(builder.build());
            service.setArtwork(bitmap);
            service.updateNotification();
        } catch (Exception e) {
            LogHelper.logError("Error loading artwork: ", e.getMessage(), "ArtworkLoader");
        }
        return Unit.INSTANCE;
    }
}
