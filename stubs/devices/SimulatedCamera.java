// Stand-in device: the back camera CameraX drives (its device layer camera-camera2 needs camera hardware); it films a scene.
package devices;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.UseCase;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One back camera ("0") found by CameraX through the manifest meta-data camera-camera2 uses. While use
 * cases are attached it films {@link #film(Bitmap)}'s scene ten times a second: each frame goes, as a
 * YUV_420_888 image, to the image readers behind the attached surfaces (ImageAnalysis creates them
 * through the reader provider this camera's use case defaults name). A still capture request hands
 * ImageCapture's reader (made by the same provider) one JPEG picture of the scene, which CameraX then
 * saves itself. Preview surfaces get no frames.
 * CameraX's interfaces for a camera are answered by member name; other members run the interface's
 * default or do nothing.
 */
public class SimulatedCamera implements CameraXConfig.Provider {

    private static final Size SIZE = new Size(640, 480);
    private static final Map<Surface, Reader> sReaders = Collections.synchronizedMap(new HashMap<>());
    private static volatile Bitmap sScene;

    /** What the camera sees from now on (null: nothing, no frames). */
    public static void film(Bitmap scene) {
        sScene = scene;
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, thread, selector, timeout, config, calculator) -> factory())
                .setDeviceSurfaceManagerProvider((context, manager, ids) -> answer(CameraDeviceSurfaceManager.class,
                        (m, a) -> m.equals("getSuggestedStreamSpecs") ? streamSpecs(a) : NONE))
                .setUseCaseConfigFactoryProvider(context -> answer(UseCaseConfigFactory.class, (m, a) -> defaults(a)))
                .build();
    }

    private static CameraFactory factory() {
        CameraInternal camera = camera();
        CameraCoordinator coordinator = answer(CameraCoordinator.class, (m, a) -> NONE);
        return answer(CameraFactory.class, (m, a) -> switch (m) {
            case "getAvailableCameraIds" -> Set.of("0");
            case "getCamera" -> camera;
            case "getCameraCoordinator" -> coordinator;
            case "getCameraPresenceSource" -> ConstantObservable.withValue(List.of(CameraIdentifier.create("0")));
            default -> NONE;
        });
    }

    private static CameraInternal camera() {
        List<UseCase> attached = new ArrayList<>();
        ScheduledExecutorService shutter = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SimulatedCamera");
            thread.setDaemon(true);
            return thread;
        });
        shutter.scheduleWithFixedDelay(() -> {
            List<UseCase> useCases;
            synchronized (attached) {
                useCases = new ArrayList<>(attached);
            }
            for (UseCase useCase : useCases) {
                for (DeferrableSurface surface : useCase.getSessionConfig().getSurfaces()) {
                    expose(surface, false);
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        CameraInfoInternal info = answer(CameraInfoInternal.class, (m, a) -> switch (m) {
            case "getCameraId" -> "0";
            case "getLensFacing" -> CameraSelector.LENS_FACING_BACK;
            case "getImplementationType" -> "SimulatedCamera";
            case "getSupportedResolutions" -> List.of(SIZE);
            case "getSensorRect" -> new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight());
            case "getCameraQuirks" -> new Quirks(List.of());
            case "getSupportedOutputFormats" -> Set.of(ImageFormat.YUV_420_888, ImageFormat.JPEG);
            case "getAvailableCapabilities" -> Set.of();
            default -> NONE;
        });
        CameraControlInternal control = answer(CameraControlInternal.class, (m, a) -> switch (m) {
            case "getInteropConfig" -> OptionsBundle.emptyBundle();
            case "submitStillCaptureRequests" -> shoot((List<CaptureConfig>) a[0]);
            default -> NONE;
        });
        return answer(CameraInternal.class, (m, a) -> {
            switch (m) {
                case "getCameraInfoInternal": return info;
                case "getCameraControlInternal": return control;
                // The state is always OPEN, and the camera is never opened or closed through
                // states as a real camera is. The frames depend only on the attached use cases.
                case "getCameraState": return ConstantObservable.withValue(CameraInternal.State.OPEN);
                case "attachUseCases":
                case "detachUseCases":
                    synchronized (attached) {
                        attached.removeAll((Collection<?>) a[0]);
                        if (m.startsWith("attach")) {
                            attached.addAll((Collection<UseCase>) a[0]);
                        }
                    }
                    // The camera's session runs while use cases are attached (ImageCapture shoots only then).
                    for (UseCase useCase : (Collection<UseCase>) a[0]) {
                        if (m.startsWith("attach")) {
                            useCase.onSessionStart();
                        } else {
                            useCase.onSessionStop();
                        }
                    }
                    return null;
                default: return NONE;
            }
        });
    }

    /** A still capture: each request's readers get one JPEG picture of the scene. */
    private static ListenableFuture<List<Void>> shoot(List<CaptureConfig> captures) {
        List<Void> taken = new ArrayList<>();
        for (CaptureConfig capture : captures) {
            for (DeferrableSurface surface : capture.getSurfaces()) {
                expose(surface, true);
            }
            taken.add(null);
        }
        // The future is already complete when it is returned, with one null per request, before
        // any listener has handled the JPEG it was handed. A real camera completes it only after
        // the capture.
        return Futures.immediateFuture(taken);
    }

    /** A frame of the scene for the reader behind a surface: still (JPEG) readers take one only when shooting. */
    private static void expose(DeferrableSurface surface, boolean still) {
        try {
            Reader reader = surface.getSurface().isDone() ? sReaders.get(surface.getSurface().get()) : null;
            if (reader != null && sScene != null && (reader.mFormat == ImageFormat.JPEG) == still) {
                reader.expose(sScene);
            }
        } catch (Exception closed) {
            // A surface closed by its use case takes no frames.
        }
    }

    /** Every stream gets the camera's one size. */
    private static SurfaceStreamSpecQueryResult streamSpecs(Object[] args) {
        Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
        for (UseCaseConfig<?> config : ((Map<UseCaseConfig<?>, ?>) args[3]).keySet()) {
            specs.put(config, StreamSpec.builder(SIZE).build());
        }
        return new SurfaceStreamSpecQueryResult(specs, Map.of(), 30);
    }

    /** Use case defaults: no options to unpack, and image analysis and capture read this camera's frames. */
    private static MutableOptionsBundle defaults(Object[] args) {
        MutableOptionsBundle options = MutableOptionsBundle.create();
        options.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (size, config, builder) -> { });
        options.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (config, builder) -> { });
        ImageReaderProxyProvider readers = (width, height, format, queueDepth, usage) ->
                new Reader(width, height, format, queueDepth).proxy;
        if (args[0] == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
            options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readers);
        } else if (args[0] == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) {
            options.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readers);
        }
        return options;
    }

    /** The image reader behind an analysis or capture surface: it keeps the latest frame until its use case takes it. */
    private static class Reader {
        final ImageReaderProxy proxy;
        final int mFormat;
        private final Surface mSurface = new Surface(new SurfaceTexture(false));
        private ImageProxy mLatest;
        private ImageReaderProxy.OnImageAvailableListener mListener;
        private Executor mExecutor;

        Reader(int width, int height, int format, int maxImages) {
            mFormat = format;
            sReaders.put(mSurface, this);
            proxy = answer(ImageReaderProxy.class, (m, a) -> {
                synchronized (this) {
                    switch (m) {
                        // Unlike Android's ImageReader, which queues up to maxImages frames, this
                        // reader keeps only the newest frame, so both acquire calls return that
                        // one frame and clear it. A second call before the next frame gives null,
                        // and maxImages is only reported back through getMaxImages.
                        case "acquireLatestImage":
                        case "acquireNextImage":
                            ImageProxy latest = mLatest;
                            mLatest = null;
                            return latest;
                        case "getWidth": return width;
                        case "getHeight": return height;
                        case "getMaxImages": return maxImages;
                        case "getImageFormat": return format;
                        case "getSurface": return mSurface;
                        case "setOnImageAvailableListener":
                            mListener = (ImageReaderProxy.OnImageAvailableListener) a[0];
                            mExecutor = (Executor) a[1];
                            return null;
                        // Closing here only drops the reader from the surface map, so no more
                        // frames reach it. The listener stays set, the last frame is kept, and the
                        // surface is not released, unlike a real ImageReader, whose close frees
                        // its images and surface.
                        case "close":
                            sReaders.remove(mSurface);
                            return null;
                        default: return NONE;
                    }
                }
            });
        }

        /** One frame of the scene, scaled to the reader's size. */
        synchronized void expose(Bitmap scene) {
            if (mListener != null) {
                mLatest = new Frame(scene, proxy.getWidth(), proxy.getHeight(), mFormat).proxy();
                ImageReaderProxy.OnImageAvailableListener listener = mListener;
                mExecutor.execute(() -> listener.onImageAvailable(proxy));
            }
        }
    }

    /** A JPEG picture of the scene, or a YUV_420_888 frame: the scene's grey levels in Y, no colour in U and V. */
    private static class Frame extends Image {
        private final int mWidth;
        private final int mHeight;
        private final int mFormat;
        private final long mTimestamp = SystemClock.uptimeMillis() * 1_000_000L;
        private final Bytes[] mPlanes;

        Frame(Bitmap scene, int width, int height, int format) {
            mWidth = width;
            mHeight = height;
            mFormat = format;
            if (format == ImageFormat.JPEG) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                Bitmap.createScaledBitmap(scene, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                mPlanes = new Bytes[] {new Bytes(jpeg.toByteArray(), 0)};
                return;
            }
            int[] pixels = new int[scene.getWidth() * scene.getHeight()];
            scene.getPixels(pixels, 0, scene.getWidth(), 0, 0, scene.getWidth(), scene.getHeight());
            byte[] y = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int pixel = pixels[row * scene.getHeight() / height * scene.getWidth()
                            + column * scene.getWidth() / width];
                    y[row * width + column] = (byte) ((299 * (pixel >> 16 & 0xff) + 587 * (pixel >> 8 & 0xff)
                            + 114 * (pixel & 0xff)) / 1000);
                }
            }
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 128);
            mPlanes = new Bytes[] {new Bytes(y, width), new Bytes(chroma, width / 2), new Bytes(chroma, width / 2)};
        }

        /** A plane of the frame, for Android's image and for CameraX's image proxy alike. */
        private static class Bytes extends Plane implements ImageProxy.PlaneProxy {
            private final byte[] mBytes;
            private final int mRowStride;

            Bytes(byte[] bytes, int rowStride) {
                mBytes = bytes;
                mRowStride = rowStride;
            }

            @Override public int getRowStride() { return mRowStride; }
            @Override public int getPixelStride() { return mRowStride == 0 ? 0 : 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(mBytes); }
        }

        ImageProxy proxy() {
            ImageInfo info = answer(ImageInfo.class, (m, a) -> switch (m) {
                case "getTagBundle" -> TagBundle.emptyBundle();
                case "getTimestamp" -> mTimestamp;
                default -> NONE;
            });
            return answer(ImageProxy.class, (m, a) -> switch (m) {
                case "getImage" -> this;
                case "getFormat" -> mFormat;
                case "getPlanes" -> mPlanes;
                case "getImageInfo" -> info;
                case "getWidth" -> mWidth;
                case "getHeight" -> mHeight;
                default -> NONE;
            });
        }

        @Override public int getFormat() { return mFormat; }
        @Override public int getWidth() { return mWidth; }
        @Override public int getHeight() { return mHeight; }
        @Override public long getTimestamp() { return mTimestamp; }
        /**
         * The transform and scaling mode are fixed at 0 here, whatever the surface asked for.
         */
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return mPlanes; }
        /**
         * Closing does nothing here, whereas a real android.media.Image frees its buffers and
         * throws IllegalStateException on any later call. Here a closed frame still hands out its
         * planes.
         */
        @Override public void close() { }
    }

    private static final Object NONE = new Object();

    private interface Answer {
        Object answer(String member, Object[] args);
    }

    /**
     * An object of a CameraX interface whose members answer through {@code answer}; where it gives
     * NONE, the interface's default member runs, or the member does nothing and returns no value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type, Answer answer) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return type.getSimpleName() + "@" + System.identityHashCode(proxy);
                    default: break;
                }
                Object result = answer.answer(method.getName(), args);
                if (result != NONE) {
                    return result;
                }
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                Class<?> returns = method.getReturnType();
                return returns == int.class ? (Object) 0 : returns == boolean.class ? (Object) false : null;
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
