/*
 * Turns a WAV stream into a single raw audio track: the first read parses the header and announces
 * the format, and each read then copies sample bytes up to the data limit and emits the whole
 * frames among them as one sample. Bytes that do not yet form a whole frame stay counted in
 * pendingBytes until the next read; seek discards that count.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;

import java.io.IOException;

/**
 * Extracts data from WAV byte streams.
 */
public final class WavExtractor implements Extractor {

    // Builds a factory for WavExtractor instances; the factory is not kept.
    static {
        ExtractorsFactory factory = () -> new Extractor[]{new WavExtractor()};
    }

    /**
     * The most bytes read per call; also the format's maximum input size.
     */
    private static final int MAX_INPUT_SIZE = 32768;

    public TrackOutput trackOutput;
    public ExtractorOutput extractorOutput;
    public int bytesPerFrame;
    public WavHeader wavHeader;
    /**
     * Bytes given to trackOutput but not yet covered by sample metadata; after each read this is
     * below bytesPerFrame.
     */
    public int pendingBytes;

    @Override
    public boolean sniff(ExtractorInput extractorInput) throws IOException, InterruptedException {
        return WavHeaderReader.peek(extractorInput) != null;
    }

    @Override
    public void init(ExtractorOutput output) {
        extractorOutput = output;
        trackOutput = output.track(0, 1);
        wavHeader = null;
        output.endTracks();
    }

    @Override
    public void seek(long position, long timeUs) {
        // Only the pending count is reset; the parsed header is kept, so reading resumes from
        // whatever input position follows the seek.
        pendingBytes = 0;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException, InterruptedException {
        if (wavHeader == null) {
            wavHeader = WavHeaderReader.peek(input);
            if (wavHeader == null) {
                throw new ParserException("Unsupported or unrecognized wav header.");
            }
            Format mediaFormat = Format.createAudioSampleFormat(
                    null,
                    "audio/raw",
                    null,
                    wavHeader.getBitrate(),
                    MAX_INPUT_SIZE,
                    wavHeader.getNumChannels(),
                    wavHeader.getSampleRateHz(),
                    wavHeader.getEncoding(),
                    null,
                    null,
                    0,
                    null
            );
            trackOutput.format(mediaFormat);
            bytesPerFrame = wavHeader.getBytesPerFrame();
        }

        // Without data bounds, WavHeaderReader.skipToData runs and the header is then published as
        // the seek map; with bounds, a read from position 0 first skips to the data start.
        if (!wavHeader.hasDataBounds()) {
            WavHeaderReader.skipToData(input, wavHeader);
            extractorOutput.seekMap(wavHeader);
        } else if (input.getPosition() == 0) {
            input.skipFully(wavHeader.getDataStartPosition());
        }

        long dataLimit = wavHeader.getDataLimit();
        Assertions.checkState(dataLimit != -1);
        long bytesLeft = dataLimit - input.getPosition();
        if (bytesLeft <= 0) {
            // end of input
            return -1;
        }

        // Takes no more than fills pendingBytes up to MAX_INPUT_SIZE and never passes the data
        // limit. Example: limit 1000, position 900 and 2 pending bytes give min(32766, 100) = 100.
        long bytesToOutput = Math.min(MAX_INPUT_SIZE - pendingBytes, bytesLeft);
        int bytesAppended = trackOutput.sampleData(input, (int) bytesToOutput, true);
        if (bytesAppended != -1) {
            pendingBytes += bytesAppended;
        }

        // Example: 4-byte frames and 10 pending bytes emit one 8-byte sample and carry 2 over; its
        // time is taken from the position where those pending bytes began.
        int pendingFrames = pendingBytes / bytesPerFrame;
        if (pendingFrames > 0) {
            long inputPosition = input.getPosition() - pendingBytes;
            long timeUs = wavHeader.getTimeUs(inputPosition);
            int size = pendingFrames * bytesPerFrame;
            pendingBytes -= size;
            // flag 1 marks a key frame
            trackOutput.sampleMetadata(timeUs, 1, size, pendingBytes, null);
        }
        // -1 from sampleData ends extraction, even when whole frames were just emitted above.
        return bytesAppended == -1 ? -1 : 0;
    }

    @Override
    public void release() {
        // Do nothing
    }

}
