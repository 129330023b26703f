/*
 * Configures an image decoder once its header is decoded. It requests sRGB output and applies the
 * shared decoder setup. If a native handle is attached, it then reports the image's width and
 * height to the Flutter engine through the handle's address.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final Counter target;

    public ImageHeaderListener(Counter target) {
        this.target = target;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        Counter target = this.target;
        decoder.setTargetColorSpace(ColorSpaceHelper.getSrgb());
        DecoderHelper.configure(decoder);
        NativeImageHandle handle = (NativeImageHandle) target.handle;
        // Without a handle, the size is not reported, but the decoder has already been configured
        // above.
        if (handle != null) {
            Size size = info.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            FlutterJNI.nativeImageHeaderCallback(handle.address, width, height);
        }
    }
}
