// Stand-in for play-services-vision's Frame (no registry serves play-services-vision): one camera preview image
// (NV21 bytes, whose first width*height bytes are the grey levels) with its size.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private ByteBuffer data;
    private final Metadata metadata = new Metadata();

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
