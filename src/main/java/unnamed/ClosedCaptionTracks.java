/*
 * Routes closed-caption bytes found in SEI payloads to one text track per supplied caption format.
 * The constructor sizes trackOutputs from the format list, createTrackOutputs fills it in list
 * order, and consume passes that same array to CeaUtil.consumeCcData for each SEI payload whose
 * header matches.
 */
package unnamed;

import com.google.android.exoplayer2.Format;

import java.util.List;

public final class ClosedCaptionTracks {

    public final List<Format> formats;
    public final TrackOutput[] trackOutputs;

    public ClosedCaptionTracks(List<Format> formats) {
        this.formats = formats;
        trackOutputs = new TrackOutput[formats.size()];
    }

    public void createTrackOutputs(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        for (int trackIndex = 0; trackIndex < trackOutputs.length; trackIndex++) {
            // A fresh id is generated for each track, so the track id and format id read just
            // after belong to this track alone.
            idGenerator.generateNewId();
            TrackOutput trackOutput = extractorOutput.track(idGenerator.getTrackId(), 3);
            Format format = formats.get(trackIndex);
            String mimeType = format.sampleMimeType;
            // Only CEA-608 and CEA-708 sample MIME types pass this check.
            Assertions.checkArgument(
                    "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType),
                    "Invalid closed caption mime type provided: " + mimeType);
            // The new text format keeps the source format's selection flags, language,
            // accessibility channel and initialization data, and takes its id from the generator.
            trackOutput.format(
                    Format.createTextSampleFormat(
                            idGenerator.getFormatId(),
                            mimeType,
                            null,
                            -1,
                            format.selectionFlags,
                            format.language,
                            format.accessibilityChannel,
                            null,
                            Long.MAX_VALUE,
                            format.initializationData));
            trackOutputs[trackIndex] = trackOutput;
        }
    }

    public void consume(long presentationTimeUs, ParsableByteArray seiBuffer) {
        // The header is two 4-byte ints plus one byte, 9 bytes in all; a shorter buffer is ignored
        // without reading anything.
        if (seiBuffer.bytesLeft() < 9) {
            return;
        }
        int countryCode = seiBuffer.readInt();
        int providerCode = seiBuffer.readInt();
        int userDataTypeCode = seiBuffer.readUnsignedByte();
        // 434 is the user data start code, 1195456820 spells "GA94"
        if (countryCode == 434
                && providerCode == 1195456820
                && userDataTypeCode == 3) {
            // Only when all three header fields match; otherwise the 9 header bytes have been read
            // and the rest of the buffer is left alone.
            CeaUtil.consumeCcData(presentationTimeUs, seiBuffer, trackOutputs);
        }
    }
}
