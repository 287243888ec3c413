// Stand-in (test side) for media3's HLS module, which the registries here do not serve; see the class comment below.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * STAND-IN (test side only) for {@code androidx.media3:media3-exoplayer-hls}. media3's
 * DefaultMediaSourceFactory looks up {@code HlsMediaSource$Factory} by name for an {@code .m3u8}
 * item and builds it with the player's DataSource.Factory; without the class, setMediaItem throws.
 * This Factory has what DefaultMediaSourceFactory calls, and reads the item's URI as one plain
 * stream through those same data sources (ProgressiveMediaSource): no playlist parsing, no
 * segments. A stream it can't read ends as a player error, as any unplayable media does.
 */
public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return progressive.createMediaSource(mediaItem);
        }
    }
}
