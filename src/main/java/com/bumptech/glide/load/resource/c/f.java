/*
 * Plays an animated image one frame at a time. The decoder is advanced, then the request builder
 * f_3 loads that frame into an a_2 target, which posts itself to the handler at the frame's due
 * time. The handler calls a(frame), which installs the frame, notifies the listener and schedules
 * the next load. Flags d (running), e (load in flight) and h (cleared) gate that cycle, so a()
 * must be called to start it. Message 1 delivers a ready frame and message 2 passes a finished
 * target to g_2.a.
 */
package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.g_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

class f {
    private final f.b_2 a;
    private final com.bumptech.glide.b.a_2 b;
    private final Handler c;
    private boolean d;
    private boolean h;
    private boolean e;
    private com.bumptech.glide.e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;
    private f.a_2 g;

    f(f.b_2 listener, com.bumptech.glide.b.a_2 decoder, Handler handler, com.bumptech.glide.e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
        this.d = false;
        this.e = false;
        Handler h = handler;
        // Without a supplied handler, messages are handled on the main thread by c_2; a supplied
        // handler takes over handling messages 1 and 2 itself.
        if(handler == null) {
            h = new Handler(Looper.getMainLooper(), new f.c_2());
        }

        this.a = listener;
        this.b = decoder;
        this.c = h;
        this.f_3 = requestBuilder;
    }

    public f(Context context, f.b_2 listener, com.bumptech.glide.b.a_2 decoder, int width, int height) {
        this((f.b_2)listener, decoder, (Handler)null, a(context, decoder, width, height, g_2.a(context).a()));
    }

    public void a(com.bumptech.glide.load.g<Bitmap> transformation) {
        if(transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Each call rebuilds f_3, so only frames requested after this call use the new
            // transformation.
            this.f_3 = this.f_3.b(new com.bumptech.glide.load.g[]{transformation});
        }
    }

    public void a() {
        if(!this.d) {
            this.d = true;
            // Restarting after c() must reset h, or every new frame would be discarded through
            // message 2.
            this.h = false;
            this.e();
        }
    }

    public void b() {
        // A load already in flight still arrives and is shown, but a(frame) then finds d false and
        // schedules nothing more.
        this.d = false;
    }

    public void c() {
        this.b();
        if(this.g != null) {
            g_2.a(this.g);
            this.g = null;
        }

        // Set after g is released, so frames that arrive later are sent away as message 2 and
        // never installed.
        this.h = true;
    }

    public Bitmap d() {
        // Returns null until the first frame has been delivered, and again after c().
        return this.g != null?this.g.a():null;
    }

    private void e() {
        // The e guard keeps at most one frame load outstanding at a time.
        if(this.d && !this.e) {
            this.e = true;
            this.b.a();
            // b.b() is added to uptime as a delay in milliseconds; e.g. uptime 5000 and 100 give a
            // target time of 5100.
            long targetTime = SystemClock.uptimeMillis() + (long)this.b.b();
            f.a_2 target = new f.a_2(this.c, this.b.d(), targetTime);
            // Each d_2 holds a random UUID, so this key equals no earlier one.
            this.f_3.b(new f.d_2()).a(target);
        }
    }

    void a(f.a_2 frame) {
        if(this.h) {
            this.c.obtainMessage(2, frame).sendToTarget();
        } else {
            f.a_2 previous = this.g;
            this.g = frame;
            this.a.b(frame.b);
            if(previous != null) {
                // The previous frame is released only after g points at the new one, so d() never
                // returns a released bitmap mid-swap.
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // The in-flight flag must clear before e(), or the guard would stop the next frame.
            this.e = false;
            this.e();
        }
    }

    private static com.bumptech.glide.e_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a_2 decoder, int width, int height, com.bumptech.glide.load.b.a.c_2 bitmapPool) {
        h transformation = new h(bitmapPool);
        g frameLoader = new g();
        com.bumptech.glide.load.b_2 encoder = com.bumptech.glide.load.resource.a_2.b();
        // This builder is what e() loads every frame through, at the given width and height.
        return g_2.b(context).a(frameLoader, com.bumptech.glide.b.a_2.class).a(decoder).a(Bitmap.class).b(encoder).b(transformation).b(true).b(com.bumptech.glide.load.b.b_2.NONE).b(width, height);
    }

    private class c_2 implements Handler.Callback {
        private c_2() {
        }

        public boolean handleMessage(Message msg) {
            if(msg.what == 1) {
                f.a_2 target = (f.a_2)msg.obj;
                f.this.a(target);
                return true;
            } else {
                if(msg.what == 2) {
                    g_2.a((f.a_2)msg.obj);
                }

                // Returning false lets the Handler fall through to its own handleMessage for
                // message 2 and any other code.
                return false;
            }
        }
    }

    static class d_2 implements com.bumptech.glide.load.c_2 {
        private final UUID a;

        public d_2() {
            this(UUID.randomUUID());
        }

        d_2(UUID uuid) {
            this.a = uuid;
        }

        public boolean equals(Object o) {
            if(o instanceof f.d_2) {
                f.d_2 other = (f.d_2)o;
                // Keys are equal only when their UUIDs match, and hashCode agrees with this.
                return other.a.equals(this.a);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return this.a.hashCode();
        }

        public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    static class a_2 extends com.bumptech.glide.g.b.g<Bitmap> {
        private final int b;
        private final long c;
        private final Handler a;
        private Bitmap d;

        public a_2(Handler handler, int frameIndex, long targetTime) {
            this.a = handler;
            this.b = frameIndex;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        public void a(Bitmap resource, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
            this.d = resource;
            // sendMessageAtTime uses the uptime clock that e() used, so a frame whose due time has
            // passed is delivered at once.
            Message msg = this.a.obtainMessage(1, this);
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    /**
     * b(frameIndex) is called on the handler thread after each new frame becomes current.
     */
    public interface b_2 {
        void b(int frameIndex);
    }
}
